/*
 * Builds the Lucene query for the city lookup and stores it in the context as an RGCSearchQuery.
 * Geohash terms around the search point form the scored part. A filter keeps only city-type
 * documents and also restricts them by country when a country filter can be built.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.rgc.datatype.RGCSearchQuery;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;

public class RGCCityQueryBuildCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper,
            ContextWrapper<RGCContext> contextWrapper, ResponseWrapper<RGCResponse> responseWrapper) {
        // Skipped once the context has addresses; a null list counts as empty.
        return !CollectionUtils.isEmpty(contextWrapper.getContext().getAddressList());
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
            ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {
        RGCRequest request = requestWrapper.getRequest();
        GeoCode searchPoint = new GeoCode(request.getSearchLat(), request.getSearchLon());
        BooleanQuery geoQuerys = new BooleanQuery();
        Query queryExact = GeoHashQueryBuilder.buildExactTermQuery(AddressSchema.STR_INDEXED_ADMIN_GEOHASH,
                searchPoint,5, AddressSchema.getAdminCenterSchemaName());
        Query queryAdjacent = GeoHashQueryBuilder.buildAdjacentTermQuery(AddressSchema.STR_INDEXED_ADMIN_GEOHASH,
                searchPoint,5, AddressSchema.getAdminCenterSchemaName());
        // Both geohash queries are SHOULD clauses, so a document matches if it hits either the
        // exact terms or the adjacent ones.
        geoQuerys.add(queryExact, BooleanClause.Occur.SHOULD);
        geoQuerys.add(queryAdjacent, BooleanClause.Occur.SHOULD);

        BooleanQuery typeQuery = new BooleanQuery();
        // The KR region matches the county index type instead of the city types used in every
        // other region.
        if(Region.is(Region.KR)) {
            Term cityTerm = new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_COUNTY.getField());
            typeQuery.add(new TermQuery(cityTerm), BooleanClause.Occur.SHOULD);
        } else {
            // Outside KR, a document passes as either a city or a salvage city.
            Term cityTerm = new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_CITY.getField());
            Term salvegeCityTerm = new Term(AddressSchema.STR_INDEXED_TYPE.getField(), 
                    AddressSchema.STR_TYPE_SALVAGE_CITY.getField());
            typeQuery.add(new TermQuery(cityTerm), BooleanClause.Occur.SHOULD);
            typeQuery.add(new TermQuery(salvegeCityTerm), BooleanClause.Occur.SHOULD);
        }

        // Built from the request's country filter and the nearby countries with admin boundaries.
        // When the helper returns null, no country restriction is added.
        Query countryFilter = StreetRegionConfigHelper.buildCountryFilterQuery(request.getCountryFilter(), 
                contextWrapper.getContext().getNearbyCountriesWithAdminBoundary());
        if (null != countryFilter)typeQuery.add(countryFilter, BooleanClause.Occur.MUST);
        // A required country clause would make the type clauses optional, so one must still match.
        typeQuery.setMinimumNumberShouldMatch(1);

        RGCContext context = contextWrapper.getContext();
        RGCSearchQuery query = new RGCSearchQuery();
        // QueryWrapperFilter turns the type query into a filter, so it only restricts which
        // documents match and does not change their scores. Only the geohash clauses score.
        query.setLuceneQuery(new FilteredQuery(geoQuerys, new QueryWrapperFilter(typeQuery)));
        context.setQuery(query);
    }
}
