/*
 * Builds the Lucene query for the adjacent-cell city lookup and stores it on the context for the
 * following search step. It converts the request radius to degrees and collects geohash cells
 * covering a circle around the search point. It then matches admin documents whose indexed admin
 * geohash is one of those cells. A filter limits matches to city or salvage-city types and, when
 * the request carries a country filter, to that country as well. The step is skipped once the
 * context already holds addresses.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.spatial.prefix.tree.Cell;

/**
 * Description: the command is to build the city query over the adjacent geohash cells
 */
public class RGCAdjacentGeohashCityQueryBuildCommand
        extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> request,
            ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response) {

        return !CollectionUtils.isEmpty(context.getContext().getAddressList());
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> request,
            ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response) throws SearchFlowException {
        final RGCRequest req = request.getRequest();

        // radius converted to km, with the mean earth radius in km
        List<Cell> cells = GeohashHelper
                .getCircleGeohashCells(req.getSearchLat(), req.getSearchLon(), DistanceUtils
                        .dist2Degrees(request.getRequest().getRadius_in_meter() / 1000.0,
                                6371.0087714), 5);

        // The cells above come from the radius in degrees. Example: 5000 m becomes 5 km, and 5 /
        // 6371.0087714 radians is about 0.04497 degrees, which goes to the helper together with
        // the trailing 5.
        List<String> geohashes = new ArrayList<>();
        for (Cell cell : cells) {
            // The check runs before each add, so at most 1001 tokens are collected: sizes 0
            // through 1000 each allow one more.
            if (geohashes.size() > 1000) {
                break;
            }
            geohashes.add(cell.getTokenString());
        }

        // With only SHOULD clauses, a document must match at least one cell token. If no cells
        // came back, the query has no clauses and matches nothing.
        BooleanQuery geohashQuery = new BooleanQuery();
        for (String geo : geohashes) {
            geohashQuery
                    .add(
                            new TermQuery(
                                    new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(),
                                            geo)),
                            BooleanClause.Occur.SHOULD);
        }

        // The type term text is the field string of the city and salvage-city schema constants,
        // and either one is enough.
        BooleanQuery typeQuery = new BooleanQuery();
        typeQuery.add(new TermQuery(
                        new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                AddressSchema.STR_TYPE_CITY.getField())),
                BooleanClause.Occur.SHOULD);

        typeQuery.add(new TermQuery(
                        new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                AddressSchema.STR_TYPE_SALVAGE_CITY
                                        .getField())),
                BooleanClause.Occur.SHOULD);

        Query countryFilterQuery = StreetRegionConfigHelper
                .buildCountryFilterQuery(req.getCountryFilter());
        // A MUST clause makes the SHOULD clauses optional in Lucene, so setting minimum
        // should-match to 1 keeps the city-type requirement alongside the country filter.
        if (null != countryFilterQuery) {
            typeQuery.add(countryFilterQuery, BooleanClause.Occur.MUST);
            typeQuery.setMinimumNumberShouldMatch(1);
        }

        RGCContext ctx = context.getContext();

        RGCSearchQuery query = new RGCSearchQuery();
        // The type query is wrapped as a filter, so it only restricts matches and adds nothing to
        // the score. Scoring comes from the geohash clauses alone.
        query.setLuceneQuery(
                new FilteredQuery(geohashQuery, new QueryWrapperFilter(typeQuery)));
        ctx.setQuery(query);
    }
}
