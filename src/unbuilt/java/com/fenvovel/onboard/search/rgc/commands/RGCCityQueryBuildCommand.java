/*
 * Builds the reverse-geocoding city query for the request's search point and stores it in the RGC
 * context, doing nothing once the address list already holds results. The query matches admin
 * documents indexed under the point's precision-5 geohash. A filter limits them to city or
 * salvage-city types and, when the request's country filter builds a query, to that country. The
 * built query is the command's only output; the response is not touched.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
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
 * Description: primary rgc city query build command
 */
public class RGCCityQueryBuildCommand
                        extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> request,
                                ContextWrapper<RGCContext> context,
                                ResponseWrapper<RGCResponse> response) {
        // Skipped once the address list is non-empty.
        return !CollectionUtils.isEmpty(context.getContext().getAddressList());
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> request,
                             ContextWrapper<RGCContext> context,
                             ResponseWrapper<RGCResponse> response) throws SearchFlowException {
        // Only the search point and the country filter are read from the request; its radius plays
        // no part here.
        final RGCRequest req = request.getRequest();

        // This is a single precision-5 geohash of the search point, so only cities indexed under
        // this exact cell can match, not those in neighbouring cells.
        String geoHash = GisHelper.getGeoHash(new GeoCode(req.getSearchLat(), req.getSearchLon()), 5);
        // A term query, not a prefix query, so the indexed admin geohash token must equal this
        // five-character cell exactly.
        TermQuery geoHashCodeTermQuery = new TermQuery(new Term(
                        AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(),
                        geoHash));

        // The type must be city or salvage city, and a built country filter is added as a required
        // clause.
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
        // A null filter query means no country restriction, and the type query then holds just the
        // two optional type clauses, of which Lucene requires at least one.
        if (null != countryFilterQuery) {
            typeQuery.add(countryFilterQuery, BooleanClause.Occur.MUST);
            // Once a required clause is present, Lucene no longer requires any optional clause to
            // match, so without this a document of any type in the country would pass. Setting the
            // minimum to 1 keeps the city or salvage-city restriction.
            typeQuery.setMinimumNumberShouldMatch(1);
        }

        RGCContext ctx = context.getContext();

        RGCSearchQuery query = new RGCSearchQuery();
        // The geohash term drives matching, while the type query filters without adding score.
        query.setLuceneQuery(
                        new FilteredQuery(geoHashCodeTermQuery, new QueryWrapperFilter(typeQuery)));
        // Setting the query on the context is how this command hands its work on; nothing is
        // searched here.
        ctx.setQuery(query);
    }
}
