/*
 * Builds prefix-match Lucene queries that find administrative-area records for a geocoding
 * request's standardized address. buildQuery calls buildAdminQuery, which chooses at most one
 * level by checking postal code, neighbourhood, locality and city in that order against the
 * request's search type; the inherited buildMultiAdminQuery may then replace the result. The
 * neighbourhood, locality and city builders score on a prefix match of that level's name. Each
 * wraps a filter of MUST clauses for the enclosing country, state, county, city and locality in a
 * FilteredQuery. The postal-code builder instead scores on the city and record type and places the
 * postal-code prefix in the filter.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.NeighbourhoodQueryBuilder;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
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
 * Declares no fields of its own; it uses the inherited adminSchemaName, addTypeQuery and
 * buildMultiAdminQuery.
 */
public class AdminPrefixQueryBuilder extends QueryBuilder {
    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        // A null adminQuery, whether from no matching level or from a build failure, is still
        // passed to buildMultiAdminQuery.
        Query adminQuery = buildAdminQuery(request, context, request.getStdAddress());
        Query multiAdminQuery = buildMultiAdminQuery(request, context, adminQuery);
        // A non-null result from buildMultiAdminQuery takes precedence over the single-level
        // query.
        if (multiAdminQuery != null) {
            return multiAdminQuery;
        }
        return adminQuery;
    }

    @Override
    protected Query buildAdminQuery(GeoCodingRequest request, GeoCodingContext context, StdAddress query) {
        // Remains null when no branch applies, when the chosen builder returns null, or when a
        // builder throws.
        Query adminQuery = null;
        try {
            // Levels are tried in order, and only the first one that is present and allowed by the
            // search type is built; a null type and KOR_OLD_ADDRESS allow all four. Locality
            // carries no region condition here. Example: type LOCALITY with locality and city set
            // builds the locality query. Type NEIGHBOURHOOD with no neighbourhood matches no
            // branch and returns null.
            if (query.getPostalcode() != null
                    && (request.getType() == null
                    || request.getType() == GeoCodingRequest.SearchType.ZIP
                    || request.getType() == GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)) {
                adminQuery = buildZipQuery(request, query, context, adminSchemaName);
            } else if (query.getNeighbourhood() != null
                    && (request.getType() == null
                    || request.getType() == GeoCodingRequest.SearchType.NEIGHBOURHOOD
                    || request.getType() == GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)) {
                adminQuery = buildNeighbourhoodQuery(query, request,context,adminSchemaName);
            } else if (query.getLocality() != null
                    && (request.getType() == null
                    || request.getType() == GeoCodingRequest.SearchType.LOCALITY
                    || request.getType() == GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)) {
                adminQuery = buildLocalityQuery(query, request,context,adminSchemaName);
            } else if (query.getCity() != null
                    && (request.getType() == null
                    || request.getType() == GeoCodingRequest.SearchType.CITY
                    || request.getType() == GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)) {
                adminQuery = buildCityQuery(query, request,context,adminSchemaName);
            }
        } catch (QueryBuildFaildException e) {
            // A build failure is printed and swallowed, which leaves null as the result.
            e.printStackTrace();
        }
        return adminQuery;
    }

    /**
     * Prefix-matches the city name in the searched languages. It filters on the city or
     * salvage-city type through addTypeQuery, on the country, on a non-blank state and, when
     * county is indexed for the country, on the county. Returns null when the address has no city.
     */
    private Query buildCityQuery(StdAddress query, GeoCodingRequest request, GeoCodingContext context, String adminSchemaName) throws QueryBuildFaildException {
        Admin city = query.getCity();
        ACCountry country = query.getCountry();
        NormalizeName state =  query.getState();
        Admin county = query.getCounty();
        if(city==null){
            return null;
        }
        Query  cityQuery = CityQueryBuilder.buildPrefixQuery(query,context.getSearchedACLanguage(),adminSchemaName);
        BooleanQuery filterQuery = new BooleanQuery();
        addTypeQuery(request,filterQuery,
                IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY, adminSchemaName),
                IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, adminSchemaName));
        if(country!= null){
            filterQuery.add(CountryQueryBuilder.buildTermQuery(query,adminSchemaName), BooleanClause.Occur.MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            filterQuery.add(StateQueryBuilder.buildExactQuery(query, adminSchemaName), BooleanClause.Occur.MUST);
        }
        if(null != county && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())){
            // County uses the single-argument term query here, without the language list or schema
            // name that the other clauses receive.
            filterQuery.add(CountyQueryBuilder.buildTermQuery(query), BooleanClause.Occur.MUST);
        }

        // Scores come only from the prefix query; the filter only limits which records qualify.
        return new FilteredQuery(cityQuery, new QueryWrapperFilter(filterQuery));

    }

    /**
     * Prefix-matches the locality name. State is required only when state indexing is enabled for
     * the country. A present city is matched against the admin-center schema when city indexing is
     * enabled. Returns null when the address has no locality.
     */
    private Query buildLocalityQuery(StdAddress query, GeoCodingRequest request, GeoCodingContext context, String adminSchemaName) throws QueryBuildFaildException {
        Admin locality = query.getLocality();
        Admin city = query.getCity();
        ACCountry country = query.getCountry();
        NormalizeName state =  query.getState();
        Admin county = query.getCounty();
        if(locality==null){
            return null;
        }
        Query  localityQuery = LocalityQueryBuilder.buildPrefixQuery(query,context.getSearchedACLanguage(),adminSchemaName);
        BooleanQuery filterQuery = new BooleanQuery();

        // The type restriction is built inline instead of through addTypeQuery. Every search type
        // except KOR_OLD_ADDRESS, including a null type, requires a locality or salvage-locality
        // record, while KOR_OLD_ADDRESS lets any record type match.
        if (request.getType() != GeoCodingRequest.SearchType.KOR_OLD_ADDRESS) {
            // The two SHOULD terms sit in a group that is itself MUST, so at least one of the two
            // types must match.
            BooleanQuery typeQuery = new BooleanQuery();
            typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, adminSchemaName), BooleanClause.Occur.SHOULD);
            typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY, adminSchemaName), BooleanClause.Occur.SHOULD);
            filterQuery.add(typeQuery, BooleanClause.Occur.MUST);
        }

        if(country!= null){
            filterQuery.add(CountryQueryBuilder.buildTermQuery(query,adminSchemaName), BooleanClause.Occur.MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())
                && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_STATE.getField())) {
            filterQuery.add(StateQueryBuilder.buildExactQuery(query, adminSchemaName), BooleanClause.Occur.MUST);
        }
        if(null != county && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())){
            filterQuery.add(CountyQueryBuilder.buildTermQuery(query), BooleanClause.Occur.MUST);
        }
        // The city term uses AddressSchema.getAdminCenterSchemaName() instead of the
        // adminSchemaName argument used by the other clauses.
        if(null != city && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_CITY.getField())){
            filterQuery.add(CityQueryBuilder.buildTermQuery(query,context.getSearchedACLanguage(),
                    AddressSchema.getAdminCenterSchemaName()), BooleanClause.Occur.MUST);
        }
        return new FilteredQuery(localityQuery,new QueryWrapperFilter(filterQuery));
    }

    /**
     * Prefix-matches the neighbourhood name and filters on the neighbourhood type, the country and
     * a non-blank state. County, city and locality are each added only when present and enabled
     * for the country. Returns null when the address has no neighbourhood.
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
        Query  neightbourhoodQuery = NeighbourhoodQueryBuilder.buildPrefixQuery(query,language,adminSchemaName);
        BooleanQuery filterQuery = new BooleanQuery();
        addTypeQuery(request,filterQuery,IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_NEIGHBOURHOOD, adminSchemaName));

        if(null != country){
            filterQuery.add(CountryQueryBuilder.buildTermQuery(query,adminSchemaName), BooleanClause.Occur.MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())){
            filterQuery.add(StateQueryBuilder.buildExactQuery(query, adminSchemaName), BooleanClause.Occur.MUST);
        }
        if(null != county && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())){
            // County uses the exact-match builder with the schema name, unlike the single-argument
            // term query in the city and locality builders.
            filterQuery.add(CountyQueryBuilder.buildExactQuery(query, adminSchemaName), BooleanClause.Occur.MUST);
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
     * Scores on the city name combined with a postal-code record type, then narrows hits with a
     * postal-code prefix filter plus country and a non-blank state. Returns null when the city is
     * missing or not indexed for the country, or when no postal-code prefix query can be built.
     */
    private Query buildZipQuery(GeoCodingRequest request,StdAddress query, GeoCodingContext context, String adminSchemaName) throws QueryBuildFaildException {
        Admin city = query.getCity();
        ACCountry country = query.getCountry();
        NormalizeName state =  query.getState();
        List<String> language =  context.getSearchedACLanguage();
        BooleanQuery zipQuery = null;
        // The city clause is the whole scoring part, so without it the method gives up instead of
        // building a query with nothing to score.
        if(city!=null  && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_CITY.getField())){
            zipQuery= new BooleanQuery();
            zipQuery.add(CityQueryBuilder.buildTermQuery(query,language,adminSchemaName), BooleanClause.Occur.MUST);
            // The type group is an OR. The plain postal-code type is always included, and each
            // rich postal-code type is added only when the request lists the matching address data
            // source. Example: with only the first of those sources listed, a record qualifies as
            // a postal code or rich postal code, but not as the _LAT type.
            BooleanQuery typeQuery = new BooleanQuery();// OR
            typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_POSTALCODE, adminSchemaName), BooleanClause.Occur.SHOULD);
            if(request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE)){
                typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_RICH_POSTALCODE, adminSchemaName), BooleanClause.Occur.SHOULD);
            }
            if(request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT)){
                typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT, adminSchemaName), BooleanClause.Occur.SHOULD);
            }
            zipQuery.add(typeQuery,BooleanClause.Occur.MUST);
        } else {
            return null;
        }

        BooleanQuery partQuery = new BooleanQuery();
        // A null prefix query ends the build with null rather than producing a filter that lacks
        // the postal code.
        Query postalQuery = PostalCodeQueryBuilder.buildPrefixQuery(query,adminSchemaName);
        if (null == postalQuery) {
            return null;
        } else {
            partQuery.add(postalQuery, BooleanClause.Occur.MUST);
        }
        if(country!= null){
            partQuery.add(CountryQueryBuilder.buildTermQuery(query,adminSchemaName), BooleanClause.Occur.MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            partQuery.add(StateQueryBuilder.buildExactQuery(query, adminSchemaName), BooleanClause.Occur.MUST);
        }
        // The postal-code prefix sits in the filter, so it narrows matches without affecting the
        // score, which comes from the city and type clauses.
        return new FilteredQuery(zipQuery, new QueryWrapperFilter(partQuery));

    }
}
