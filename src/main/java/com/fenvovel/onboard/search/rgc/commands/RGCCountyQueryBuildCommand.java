/*
 * Builds the county-level query for the reverse geocoder and stores it in the context for the
 * search step that follows. The query matches admin-centre geohash terms in the search point's
 * cell or its neighbours. A non-scoring filter keeps only county documents, narrowed further when
 * a country filter can be built from the request's filter and the nearby countries that have admin
 * boundaries. Nothing is searched here; the query takes effect only when RGCCitySearchCommand runs
 * it and clears it.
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;

/**
 * Searching Query Build Command for County Search Step in RGC
 */
public class RGCCountyQueryBuildCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper, ResponseWrapper<RGCResponse> responseWrapper) {

        // Skipped once addresses exist; the search step is skipped on the same condition.
        return !CollectionUtils.isEmpty(contextWrapper.getContext().getAddressList());
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper, ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {


        // The search point comes from the request coordinates, and both geohash clauses are built
        // from it with the same argument 5.
        GeoCode geoCode = new GeoCode(requestWrapper.getRequest().getSearchLat(),
                requestWrapper.getRequest().getSearchLon());
        BooleanQuery boundaryQuery = new BooleanQuery();

        /* admin center geohash of the search point's cell or its adjacent cells */
        Query exactQuery = GeoHashQueryBuilder.buildExactTermQuery(AddressSchema.STR_INDEXED_ADMIN_GEOHASH, geoCode, 5, AddressSchema.getAdminCenterSchemaName());
        Query adjancentQuery = GeoHashQueryBuilder.buildAdjacentTermQuery(AddressSchema.STR_INDEXED_ADMIN_GEOHASH, geoCode, 5, AddressSchema.getAdminCenterSchemaName());

        // With two SHOULD clauses and nothing required, a document matches if either clause
        // matches, so a county centre in a neighbouring cell is still found.
        boundaryQuery.add(exactQuery, BooleanClause.Occur.SHOULD);
        boundaryQuery.add(adjancentQuery, BooleanClause.Occur.SHOULD);

        /* restrict to county type docs */
        BooleanQuery termQuery = new BooleanQuery();
        // The term text is the field name of STR_TYPE_COUNTY, matched against the indexed type
        // field.
        Term adminCodeTerm = new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_COUNTY.getField());
        TermQuery adminCodeMatchQuery = new TermQuery(adminCodeTerm);
        // This clause has to match, with or without a country filter.
        termQuery.add(adminCodeMatchQuery, BooleanClause.Occur.MUST);

        // A null result means no country restriction, and the filter then holds only the
        // county-type clause.
        Query countryFilterQuery = StreetRegionConfigHelper.buildCountryFilterQuery(requestWrapper.getRequest().getCountryFilter(), contextWrapper.getContext().getNearbyCountriesWithAdminBoundary());

        if (null != countryFilterQuery) {

            termQuery.add(countryFilterQuery, BooleanClause.Occur.MUST);
        }

        RGCContext context = contextWrapper.getContext();
        RGCSearchQuery query = new RGCSearchQuery();

        //apply the term query as a filter on the geohash query
        Query luceneQuery = new FilteredQuery(boundaryQuery, new QueryWrapperFilter(termQuery));

        // The FilteredQuery above keeps the type and country clauses out of scoring, so they only
        // restrict matches and ranking comes from the geohash clauses alone.
        query.setLuceneQuery(luceneQuery);
        // Overwrites any query already in the context; RGCCitySearchCommand reads it next and sets
        // it back to null.
        context.setQuery(query);

    }
}
