/*
 * Builds the query that looks for city-level admin entries around the search point when the
 * context has no addresses yet. It collects geohash cells within 10 km of the point and matches
 * any of them on the indexed admin-geohash field. A non-scoring filter then limits results to
 * city-type entries and, when a country filter applies, to allowed countries. The result is stored
 * in the context as an RGCSearchQuery; no search runs here.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.Region;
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

public class RGCAdjacentGeohashCityQueryBuildCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper,
                                ContextWrapper<RGCContext> contextWrapper,
                                ResponseWrapper<RGCResponse> responseWrapper) {
        return !CollectionUtils.isEmpty(contextWrapper.getContext().getAddressList());
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {
        RGCRequest request = requestWrapper.getRequest();
        // dist2Degrees turns 10 km on a sphere of the earth's mean radius into an angle, 10 / 6371
        // radians, or about 0.0899 degrees. That angle and the level 5 are passed to the cell
        // helper.
        List<Cell> cells = GeohashHelper.getCircleGeohashCells(request.getSearchLat(), request.getSearchLon(),
                                                               DistanceUtils
                                                                       .dist2Degrees(10, DistanceUtils.EARTH_MEAN_RADIUS_KM),
                                                               5);
        List<String> geohashStrings = new ArrayList<>();
        for (Cell cell : cells) {
            // The size test comes before the add, so at most 1001 cell tokens are kept. This keeps
            // the SHOULD query below BooleanQuery's default limit of 1024 clauses.
            if (geohashStrings.size() > 1000) {
                break;
            }
            geohashStrings.add(cell.getTokenString());
        }

        BooleanQuery geohashQuery = new BooleanQuery();

        for (String geohashString : geohashStrings) {
            // Each cell is an optional clause, so a document matches if its admin geohash equals
            // any one of the cells.
            geohashQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohashString)),
                             BooleanClause.Occur.SHOULD);
        }


        BooleanQuery queryBuilder = new BooleanQuery();
        // For the KR region only county entries count as the city level; everywhere else both city
        // and salvage-city types are accepted.
        if (Region.is(Region.KR)) {
            queryBuilder
                    .add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                                AddressSchema.STR_TYPE_COUNTY.getField())),
                         BooleanClause.Occur.SHOULD);
        } else {
            queryBuilder
                    .add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                                AddressSchema.STR_TYPE_CITY.getField())),
                         BooleanClause.Occur.SHOULD);
            queryBuilder
                    .add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                                AddressSchema.STR_TYPE_SALVAGE_CITY.getField())),
                         BooleanClause.Occur.SHOULD);
        }

        // The filter combines the request's country filter with the context's nearby countries
        // that have admin boundaries; it may be null, in which case only the type clauses apply.
        Query filterQuery = StreetRegionConfigHelper
                .buildCountryFilterQuery(request.getCountryFilter(),
                                         contextWrapper.getContext().getNearbyCountriesWithAdminBoundary());
        if (null != filterQuery) {
            queryBuilder.add(filterQuery, BooleanClause.Occur.MUST);
            // Once a MUST clause is present, Lucene treats SHOULD clauses as optional, so
            // requiring one makes the type clauses still restrict results. Without a filter, a
            // query of only SHOULD clauses already needs one of them to match.
            queryBuilder.setMinimumNumberShouldMatch(1);
        }

        RGCContext context = contextWrapper.getContext();

        RGCSearchQuery searchQuery = new RGCSearchQuery();
        // The geohash clauses drive matching and scoring, while the type and country query is
        // wrapped as a filter that only narrows results and adds nothing to the score.
        searchQuery.setLuceneQuery(new FilteredQuery(geohashQuery, new QueryWrapperFilter(queryBuilder)));
        context.setQuery(searchQuery);
    }
}
