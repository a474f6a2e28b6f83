/*
 * Builds fuzzy Lucene queries that find administrative-area records (postal-code area,
 * neighbourhood, locality or city) for the standardized address in a geocoding request. buildQuery
 * hands the address to buildAdminQuery. buildAdminQuery picks at most one level by checking postal
 * code, neighbourhood, locality and city in that order against the request's search type, then
 * delegates to the matching private builder. Each builder pairs a scoring query on the chosen
 * level's name with a filter of MUST clauses for the enclosing country, state, county and so on,
 * wrapped in a FilteredQuery. The inherited buildMultiAdminQuery may then replace that result.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.NeighbourhoodQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

/**
 * Declares no fields of its own; it relies on the inherited adminSchemaName field and the
 * inherited addTypeQuery and buildMultiAdminQuery methods.
 */
public class AdminFuzzyQueryBuilder extends QueryBuilder {

    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        // The request's standardized address is the only input to the level choice, and a null
        // result here is still passed on to buildMultiAdminQuery.
        Query adminQuery = buildAdminQuery(request, context, request.getStdAddress());
        // buildMultiAdminQuery receives the single-level query, possibly null, and any non-null
        // result it returns is used in place of that query.
        Query multiAdminQuery = buildMultiAdminQuery(request, context, adminQuery);
        if (multiAdminQuery != null) {
            return multiAdminQuery;
        }
        return adminQuery;
    }

    @Override
    protected Query buildAdminQuery(GeoCodingRequest request, GeoCodingContext context, StdAddress query) {
        // Stays null when no branch matches, when the chosen builder returns null, or when a
        // builder throws, so callers must handle a null query.
        Query adminQuery = null;
        try {
            // The branches are exclusive and checked in order, so the first level that is present
            // and allowed by the search type wins. A null type allows every level, and
            // KOR_OLD_ADDRESS allows all four. Example: type null with both postal code and city
            // set takes the zip branch, while type CITY with the same address skips the first
            // three branches and builds the city query. If the zip builder returns null, no later
            // branch is tried.
            if (query.getPostalcode() != null
                    && (request.getType() == null
                    || request.getType() == GeoCodingRequest.SearchType.ZIP
                    || request.getType() == GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)) {
                adminQuery = buildZipQuery(query, context, adminSchemaName);
            } else if (query.getNeighbourhood() != null
                    && (request.getType() == null
                    || request.getType() == GeoCodingRequest.SearchType.NEIGHBOURHOOD
                    || request.getType() == GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)) {
                adminQuery = buildNeighbourhoodQuery(query, request,context,adminSchemaName);
            } else if (query.getLocality() != null
                    && Region.is(Region.KR)
                    && (request.getType() == null
                    || request.getType() == GeoCodingRequest.SearchType.LOCALITY
                    || request.getType() == GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)) {
                // The locality branch also requires Region.is(Region.KR). In any other region, an
                // address with both locality and city falls through to the city branch.
                adminQuery = buildLocalityQuery(query, request,context,adminSchemaName);
            } else if (query.getCity() != null
                    && (request.getType() == null
                    || request.getType() == GeoCodingRequest.SearchType.CITY
                    || request.getType() == GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)) {
                adminQuery = buildCityQuery(query,request, context,adminSchemaName);
            }
        } catch (QueryBuildFaildException e) {
            // The failure is only printed. The assignment inside the try never ran, so the caller
            // gets null, exactly as when no level matches.
            e.printStackTrace();
        }
        return adminQuery;
    }

    /**
     * Returns null before building anything if the address has no city. Otherwise the city and
     * salvage-city type terms go to the inherited addTypeQuery together with the request, and the
     * location clauses follow as MUST.
     */
    private Query buildCityQuery(StdAddress query, GeoCodingRequest request, GeoCodingContext context, String adminSchemaName) throws QueryBuildFaildException {
        Admin city = query.getCity();
        ACCountry country = query.getCountry();
        NormalizeName state =  query.getState();
        Admin county = query.getCounty();
        List<String> language =  context.getSearchedACLanguage();
        if(city==null){
            return null;
        }
        // The fuzzy builder reads the city from the whole address and matches it in the context's
        // searched-language list; this is the only part of the result that contributes to the
        // score.
        Query  cityQuery = CityQueryBuilder.buildFuzzyQuery(query,language,adminSchemaName);
        BooleanQuery filterQuery = new BooleanQuery();
        addTypeQuery(request,filterQuery,
                IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY, adminSchemaName),
                IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, adminSchemaName));


        // Every filter clause below is MUST, so a record must agree with each part of the address
        // that was given. Parts that are absent add no restriction.
        if(country!= null){
            filterQuery.add(CountryQueryBuilder.buildTermQuery(query,adminSchemaName), BooleanClause.Occur.MUST);
        }
        // A state whose body is blank is treated the same as a missing state.
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            filterQuery.add(StateQueryBuilder.buildExactQuery(query, adminSchemaName), BooleanClause.Occur.MUST);
        }
        // County is required only when the admin configuration enables the indexed county field
        // for this country. Otherwise the county in the address cannot exclude a city.
        if(null != county && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())){
            filterQuery.add(CountyQueryBuilder.buildTermQuery(query,language,adminSchemaName), BooleanClause.Occur.MUST);
        }

        // FilteredQuery takes its scores from the fuzzy city query, while the wrapped filter only
        // decides which documents are eligible.
        return new FilteredQuery(cityQuery, new QueryWrapperFilter(filterQuery));

    }

    /**
     * Follows the city builder's pattern for localities, with extra gates. State is required only
     * when state indexing is enabled for the country, and a present city must also match when city
     * indexing is enabled.
     */
    private Query buildLocalityQuery(StdAddress query, GeoCodingRequest request, GeoCodingContext context, String adminSchemaName) throws QueryBuildFaildException {
        Admin locality = query.getLocality();
        Admin city = query.getCity();
        ACCountry country = query.getCountry();
        NormalizeName state =  query.getState();
        Admin county = query.getCounty();
        List<String> language =  context.getSearchedACLanguage();
        if(locality==null){
            return null;
        }
        Query  localityQuery = LocalityQueryBuilder.buildFuzzyQuery(query,language,adminSchemaName);
        BooleanQuery filterQuery = new BooleanQuery();

        // The type terms handed to addTypeQuery here are locality and salvage locality.
        addTypeQuery(request,filterQuery,
                IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, adminSchemaName),
                IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY, adminSchemaName));

        if(country!= null){
            filterQuery.add(CountryQueryBuilder.buildTermQuery(query,adminSchemaName), BooleanClause.Occur.MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())
                && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_STATE.getField())) {
            filterQuery.add(StateQueryBuilder.buildExactQuery(query, adminSchemaName), BooleanClause.Occur.MUST);
        }
        if(null != county && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())){
            filterQuery.add(CountyQueryBuilder.buildTermQuery(query,language,adminSchemaName), BooleanClause.Occur.MUST);
        }
        // The city term is built against AddressSchema.getAdminCenterSchemaName() rather than the
        // adminSchemaName argument that the other clauses use.
        if(null != city && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_CITY.getField())){
            filterQuery.add(CityQueryBuilder.buildTermQuery(query,context.getSearchedACLanguage(),
                    AddressSchema.getAdminCenterSchemaName()), BooleanClause.Occur.MUST);
        }
        return new FilteredQuery(localityQuery,new QueryWrapperFilter(filterQuery));
    }

    /**
     * Fuzzy-matches the neighbourhood name and filters on the neighbourhood type, the country and
     * a non-blank state. County, city and locality are each added only when present and enabled in
     * the admin configuration for the country. Returns null when the address has no neighbourhood.
     */
    private Query buildNeighbourhoodQuery(StdAddress query,GeoCodingRequest request, GeoCodingContext context, String adminSchemaName)
            throws QueryBuildFaildException {
        Admin neighbourhood = query.getNeighbourhood();
        Admin locality = query.getLocality();
        Admin city = query.getCity();
        Admin county =  query.getCounty();
        NormalizeName state= query.getState();
        ACCountry country = query.getCountry();
        if(neighbourhood==null){
            return null;
        }
        List<String> language =  context.getSearchedACLanguage();
        Query  neightbourhoodQuery = NeighbourhoodQueryBuilder.buildFuzzyQuery(query,language,adminSchemaName);
        BooleanQuery filterQuery = new BooleanQuery();
        // Only the neighbourhood type term is passed to addTypeQuery; no salvage type is offered
        // for this level.
        addTypeQuery(request,filterQuery,IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_NEIGHBOURHOOD, adminSchemaName));

        if(null != country){
            filterQuery.add(CountryQueryBuilder.buildTermQuery(query,adminSchemaName), BooleanClause.Occur.MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())){
            filterQuery.add(StateQueryBuilder.buildExactQuery(query, adminSchemaName), BooleanClause.Occur.MUST);
        }
        if(null != county && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())){
            // County uses the exact-match builder here, while the city and locality builders use
            // the language-aware term query for county.
            filterQuery.add(CountyQueryBuilder.buildExactQuery(query,adminSchemaName), BooleanClause.Occur.MUST);
        }
        if(null != city && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_CITY.getField())){
            filterQuery.add(CityQueryBuilder.buildTermQuery(query,language,adminSchemaName), BooleanClause.Occur.MUST);
        }
        if(null != locality && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_LOCALITY.getField())){
            filterQuery.add(LocalityQueryBuilder.buildTermQuery(query,language,adminSchemaName), BooleanClause.Occur.MUST);
        }

        return new FilteredQuery(neightbourhoodQuery,new QueryWrapperFilter(filterQuery));

    }

    /**
     * The scoring part is an OR of up to two alternatives built from the city and locality names,
     * each gated on its level being indexed for the country. Country and a non-blank state form
     * the filter.
     */
    private Query buildZipQuery(StdAddress query, GeoCodingContext context, String adminSchemaName) throws QueryBuildFaildException {
        Admin city = query.getCity();
        Admin locality = query.getLocality();
        ACCountry country = query.getCountry();
        NormalizeName state =  query.getState();
        List<String> language =  context.getSearchedACLanguage();
        BooleanQuery  zipQuery = new BooleanQuery();
        if(city!=null  && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_CITY.getField())){
            // Within each alternative, both the name term and the type group are MUST, and the
            // type group itself is an OR. A city hit must therefore carry either the city or the
            // salvage-city type.
            BooleanQuery  cityQuery = new BooleanQuery();
            cityQuery.add(CityQueryBuilder.buildTermQuery(query,language,adminSchemaName), BooleanClause.Occur.MUST);
            //add city type restriction
            BooleanQuery typeQuery = new BooleanQuery();
            typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY, adminSchemaName), BooleanClause.Occur.SHOULD); // CITY
            typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, adminSchemaName), BooleanClause.Occur.SHOULD); // SALVAGE_CITY
            cityQuery.add(typeQuery, BooleanClause.Occur.MUST);
            // Alternatives are added as SHOULD, so with no MUST clause at the top level a document
            // needs to satisfy at least one of them.
            zipQuery.add(cityQuery, BooleanClause.Occur.SHOULD);
        }
        // Example: when city and locality are both present and enabled, zipQuery has two SHOULD
        // clauses. A record then qualifies if it matches the city name with a city type, or the
        // locality name with a locality type.
        if(locality!=null  && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_LOCALITY.getField())){
            BooleanQuery  localityQuery = new BooleanQuery();
            localityQuery.add(LocalityQueryBuilder.buildTermQuery(query,language,adminSchemaName), BooleanClause.Occur.MUST);
            //add locality type
            BooleanQuery typeQuery = new BooleanQuery();
            typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, adminSchemaName), BooleanClause.Occur.SHOULD); // LOCALITY
            typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY,adminSchemaName), BooleanClause.Occur.SHOULD); // SALVAGE_LOCALITY
            localityQuery.add(typeQuery,BooleanClause.Occur.MUST);
            zipQuery.add(localityQuery, BooleanClause.Occur.SHOULD);
        }
        // Neither alternative was added, because both names are missing or their indexing is
        // disabled for the country. The method returns null, and buildAdminQuery does not fall
        // back to another level.
        if (zipQuery.getClauses() == null || zipQuery.getClauses().length < 1) {
            return null;
        }

        // Country and state go into the filter, so they restrict which records match but have no
        // effect on scores.
        BooleanQuery query1 =  new BooleanQuery();
        if(country!= null){
            query1.add(CountryQueryBuilder.buildTermQuery(query, adminSchemaName), BooleanClause.Occur.MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            query1.add(StateQueryBuilder.buildExactQuery(query, adminSchemaName), BooleanClause.Occur.MUST);
        }

        // Scores come only from the city and locality alternatives in zipQuery.
        return new FilteredQuery(zipQuery, new QueryWrapperFilter(query1));

    }
}
