/*
 * Builds the Lucene query for the street search from geohash cells covering a circle around the
 * request point. It stores that query, with the target street regions, in the context for the
 * following search step. Each cell's 7-character geohash becomes two adjacent span terms on the
 * indexed street geohash field: a 5-character prefix and the 2-character rest.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.rgc.datatype.RGCSearchQuery;

import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.spatial.prefix.tree.Cell;

public class RGCStreetQueryBuildCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                                ResponseWrapper<RGCResponse> responseWrapper) {
        // Skipped when the docs map already has entries, since no new search is needed then.
        return contextWrapper.getContext().getDocsMap() != null && !contextWrapper.getContext().getDocsMap().isEmpty();
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {

        // geohash cells are regenerated from the request's lat, lon
        final int MAX_CLAUSE_SIZE = 1000;

        RGCRequest request = requestWrapper.getRequest();
        // The search radius is capped at 400 m: a 1000 m request searches 400 m, while a 250 m
        // request keeps 250 m.
        double radius = 400.00d;
        radius = Math.min(radius, requestWrapper.getRequest().getRadius_in_meter());
        // The radius is turned from meters to kilometers and then to degrees on the mean Earth
        // radius; cells are requested at geohash length 7.
        List<Cell> geohashs = GeohashHelper.getCircleGeohashCells(request.getSearchLat(), request.getSearchLon(), DistanceUtils.dist2Degrees(radius / 1000.0, DistanceUtils.EARTH_MEAN_RADIUS_KM), 7);
        BooleanQuery query = new BooleanQuery();
        for (Cell cell : geohashs) {
            // The check runs before adding, so at most 1001 SHOULD clauses are added, which stays
            // under Lucene's default limit of 1024 clauses per BooleanQuery.
            if (query.getClauses().length > MAX_CLAUSE_SIZE) {
                break;
            }

            String tag = cell.getTokenString();
            // Cells shorter than 7 characters are left out of the query.
            if (tag.length() >= 7) {
                SpanQuery[] q = new SpanQuery[2];
                q[0] = new SpanTermQuery(new Term(AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(),tag.substring(0, 5)));
                q[1] = new SpanTermQuery(new Term(AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(), tag.substring(5, 7)));
                // Slop 0 with in-order matching requires the prefix token to be directly followed
                // by the suffix token, so together they match the full 7-character cell.
                SpanNearQuery nearQuery = new SpanNearQuery(q, 0, true);
                query.add(nearQuery, BooleanClause.Occur.SHOULD);
            }
        }


        RGCContext context = contextWrapper.getContext();
        RGCSearchQuery searchQuery = new RGCSearchQuery();
        searchQuery.setLuceneQuery(query);
        searchQuery.addStreetRegions(StreetRegionConfigHelper.getRGCStreetRegions(request));

        context.setQuery(searchQuery);
    }
}
