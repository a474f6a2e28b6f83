/*
 * Builds the Lucene query for the locality search and stores it in the context for
 * RGCLocalitySearchCommand. The query matches admin-center documents by geohash around the request
 * point. It is restricted by a filter requiring a locality or salvage-locality type and, when one
 * can be built, a country restriction. The country restriction is derived from the request's
 * country filter and from the nearby countries with admin boundaries that RGCNearbyCountryCommand
 * stores.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.GeoCode;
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

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;

public class RGCLocalityQueryBuildCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {
    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {
        RGCRequest request = requestWrapper.getRequest();
        GeoCode geoCode = new GeoCode(request.getSearchLat(), request.getSearchLon());
        // Exact geohash term query on the admin geohash field for the request's
        // latitude/longitude, limited to the admin-center schema.
        Query geoHashQuery = GeoHashQueryBuilder.buildExactTermQuery(AddressSchema.STR_INDEXED_ADMIN_GEOHASH, geoCode, 5,
                                                                     AddressSchema.getAdminCenterSchemaName());
        BooleanQuery booleanQuery = new BooleanQuery();

        //build type filter for locality and salvage locality
        BooleanQuery typeQuery = new BooleanQuery();
        typeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                                AddressSchema.STR_TYPE_LOCALITY.getField())), BooleanClause.Occur.SHOULD);
        typeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                                AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField())), BooleanClause.Occur.SHOULD);
        booleanQuery.add(typeQuery, BooleanClause.Occur.MUST);

        // build query for the request's country filter
        Query countryFilterQuery = StreetRegionConfigHelper.buildCountryFilterQuery(request.getCountryFilter(),
                                                                                    contextWrapper.getContext().getNearbyCountriesWithAdminBoundary());
        if (null != countryFilterQuery) {
            booleanQuery.add(countryFilterQuery, BooleanClause.Occur.MUST);
        }

        RGCContext context = contextWrapper.getContext();
        RGCSearchQuery rgcSearchQuery = new RGCSearchQuery();
        // The geohash query drives matching. The boolean query is wrapped as a filter, so it only
        // narrows results and adds nothing to scoring.
        rgcSearchQuery.setLuceneQuery(new FilteredQuery(geoHashQuery, new QueryWrapperFilter(booleanQuery)));
        // Replaces any query already in the context.
        context.setQuery(rgcSearchQuery);
    }
}
