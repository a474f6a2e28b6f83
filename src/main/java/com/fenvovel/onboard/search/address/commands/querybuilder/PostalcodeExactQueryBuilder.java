/*
 * Builds the Lucene query for ZIP-type geocoding requests, matching postal code documents in the
 * admin schema and keeping only those inside the requested admin areas. buildQuery hands ZIP
 * requests to buildZipQuery, which picks an exact or prefix postal code match. It then wraps that
 * match in a filter that ORs one admin filter for the request address with one per multi-admin
 * alternative. buildAdminFilter builds each such filter as a set of required country, state, city,
 * locality and index-type clauses, all against the inherited adminSchemaName.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public class PostalcodeExactQueryBuilder extends QueryBuilder {

    /**
     * Only ZIP requests produce a query; every other type yields null.
     */
    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        StdAddress address = request.getStdAddress();
        //FirstQuery
        Query firstQuery = null;
        // Any type other than ZIP goes to default and leaves firstQuery null, so callers must
        // handle a null query.
        switch (request.getType()) {
            case ZIP:
                firstQuery = buildZipQuery(address, request, context, this.adminSchemaName);
                break;
            default:
                break;
        }
        return firstQuery;
    }


    /**
     * Needs a postal code and at least one of city or locality, otherwise null. Any exception is
     * printed and turns into null.
     */
    private Query buildZipQuery(StdAddress address, GeoCodingRequest request, GeoCodingContext context, String adminSchemaName) {
        NormalizeName state = address.getState();
        Admin city = address.getCity();
        Admin locality = address.getLocality();
        ACCountry country = address.getCountry();
        // Example: postal code present, city null, locality set passes this check; postal code
        // present with both city and locality null returns null.
        if (address.getPostalcode() == null || (null == city && null == locality)) return null;
        try {
            Query query = null;
            // Portugal matches the original postal code as an exact term; other countries use a
            // prefix match.
            if (ACCountry.PORTUGAL.equals(request.getStdAddress().getCountry())) {
                query = PostalCodeQueryBuilder.buildTermOriginalQuery(address, adminSchemaName);
            } else {
                query = PostalCodeQueryBuilder.buildPrefixOriginalQuery(address, adminSchemaName);
            }
            // This query holds only SHOULD clauses, so a document passes the filter when it
            // matches at least one admin filter. With two multi-admins it has three alternatives.
            BooleanQuery adminQuery = new BooleanQuery();
            BooleanQuery adminFilter = buildAdminFilter(address, context, adminSchemaName, state, city, locality, country);
            adminQuery.add(adminFilter, BooleanClause.Occur.SHOULD);
            if (CollectionUtils.isNotEmpty(request.getStdMultiAdmins())) {
                for (StdAddress admin : request.getStdMultiAdmins()) {
                    // Each multi-admin entry supplies its own state, city and locality, but the
                    // country argument still comes from the main request address.
                    adminQuery.add(buildAdminFilter(admin, context, adminSchemaName, admin.getState(), admin.getCity(), admin.getLocality(), country), BooleanClause.Occur.SHOULD);
                }
            }
            // Because the admin query is wrapped as a filter, it only limits which documents
            // match; ranking comes from the postal code query alone.
            return new FilteredQuery(query, new QueryWrapperFilter(adminQuery));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every admin level present in the arguments is required. The index type is locality when a
     * locality is given, otherwise city. This keeps the match on the most specific admin level
     * supplied.
     */
    private BooleanQuery buildAdminFilter(StdAddress address, GeoCodingContext context, String adminSchemaName, NormalizeName state, Admin city, Admin locality, ACCountry country) throws QueryBuildFaildException {
        BooleanQuery adminFilterQuery = new BooleanQuery();
        // The null checks use the arguments passed in, while each clause builder reads its value
        // from address itself.
        if (country != null) adminFilterQuery.add(CountryQueryBuilder.buildTermQuery(address, adminSchemaName), BooleanClause.Occur.MUST);
        if (null != state && StringUtils.isNotBlank(state.getBody())) adminFilterQuery.add(StateQueryBuilder.buildExactQuery(address, adminSchemaName), BooleanClause.Occur.MUST);
        // City and locality terms are built in the language searched in the context.
        if (null != city) adminFilterQuery.add(CityQueryBuilder.buildTermQuery(address, context.getSearchedACLanguage(), adminSchemaName), BooleanClause.Occur.MUST);
        if (null != locality) adminFilterQuery.add(LocalityQueryBuilder.buildTermQuery(address, context.getSearchedACLanguage(), adminSchemaName), BooleanClause.Occur.MUST);
        // The type term is wrapped in its own BooleanQuery and added as MUST, so exactly one index
        // type is always required.
        BooleanQuery adminTypeQuery = new BooleanQuery();
        if (null == locality)
            adminTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY, this.adminSchemaName), BooleanClause.Occur.SHOULD);
        else
            adminTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, this.adminSchemaName), BooleanClause.Occur.SHOULD);
        adminFilterQuery.add(adminTypeQuery, BooleanClause.Occur.MUST);
        return adminFilterQuery;
    }
}
