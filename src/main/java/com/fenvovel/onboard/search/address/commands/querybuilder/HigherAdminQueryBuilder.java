package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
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
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

/**
 * Builds admin-level queries for LOCALITY and ZIP searches. Other search types, and LOCALITY
 * without a city, return null.
 */
public class HigherAdminQueryBuilder extends QueryBuilder {

    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        
        StdAddress stdAddress = request.getStdAddress();
        Query query = null;
        if(GeoCodingRequest.SearchType.LOCALITY == request.getType() && stdAddress.getCity() != null) {
            try {
                query = buildCityQuery(stdAddress, context, adminSchemaName);
            } catch (QueryBuildFaildException e) {
                // Build failures are printed and swallowed, so the caller sees null and no
                // exception.
                e.printStackTrace();
            }
        } 
        // This is not an else-if, but a request has one type, so at most one branch runs.
        if(GeoCodingRequest.SearchType.ZIP == request.getType()) {
            try {
                query = buildZipQuery(stdAddress, context, adminSchemaName);
            } catch (QueryBuildFaildException e) {
                e.printStackTrace();
            }
        }

        return query;
    }

    /**
     *build city query for city index.
     *
     * @param stdAddress address to match
     * @param context geocoding context
     * @param schemaName schema name
     * @return the city query, or null if the address has no city
     */
    private Query buildCityQuery(StdAddress stdAddress, GeoCodingContext context, String schemaName) throws QueryBuildFaildException {
        Admin cityAdmin = stdAddress.getCity();
        NormalizeName stateName = stdAddress.getState();
        ACCountry country = stdAddress.getCountry();
        Admin county = stdAddress.getCounty();

        List<ACLanguage> languageCode = context.getSearchedACLanguage();

        if(cityAdmin == null)
            return null;

        /*
         * A sub query must have the following conditions at the same time:
         * 1. city name equals
         * 2. (city type == city || city type == salvage city) or (locality == city and locality type == locality || locality type == salvage locality or locality does not exists)
         * 3. country equals
         * 4. if state is not null, state equals
         * 5. if county!=null and county enable for  this country , county must be the same
         **/

        //main query
        BooleanQuery mainQuery = new BooleanQuery(); // keeps city related clauses

        // matches city info
        BooleanQuery cityQuery = new BooleanQuery();
        // city type
        BooleanQuery cityTypeQuery = new BooleanQuery();
        cityTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY, schemaName), Occur.SHOULD);
        cityTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, schemaName), Occur.SHOULD);
        cityQuery.add(cityTypeQuery, Occur.MUST);
        // city name
        cityQuery.add(CityQueryBuilder.buildTermQuery(stdAddress, languageCode, schemaName), Occur.MUST);
        // mainQuery holds only SHOULD clauses, so a hit needs at least one alternative: a city
        // record, a same-named locality, or the locality fallback.
        mainQuery.add(cityQuery, Occur.SHOULD);

        // matches city and locality info if city name equals to the locality name
        Admin locality = stdAddress.getLocality();
        // This is an exact, case-sensitive comparison of original names and requires the city's
        // original name to be non-null.
        if (locality != null && cityAdmin.getOriginalName().equals(locality.getOriginalName())) {
            BooleanQuery cityAndLocalityQuery = new BooleanQuery();
            // locality name
            cityAndLocalityQuery.add(LocalityQueryBuilder.buildTermQuery(stdAddress, languageCode, schemaName), Occur.MUST);
            // locality type
            BooleanQuery localityTypeQuery = new BooleanQuery();
            localityTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, schemaName), Occur.SHOULD);
            localityTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY, schemaName), Occur.SHOULD);
            cityAndLocalityQuery.add(localityTypeQuery, Occur.MUST);
            
            mainQuery.add(cityAndLocalityQuery, Occur.SHOULD);
        }
        // locality falls back to city when the locality is absent
        BooleanQuery localityFallbackQuery = new BooleanQuery();
        {
            // Use only if locality is absent.
            if(locality == null){
                // With no locality, a locality-typed document must match both the city term and
                // the locality term built from this address.
                localityFallbackQuery.add(CityQueryBuilder.buildTermQuery(stdAddress, languageCode, schemaName), Occur.MUST);
                localityFallbackQuery.add(LocalityQueryBuilder.buildTermQuery(stdAddress, languageCode, schemaName), Occur.MUST);
                // locality type
                BooleanQuery localityTypeQuery = new BooleanQuery();
                localityTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, schemaName), Occur.SHOULD);
                localityTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY, schemaName), Occur.SHOULD);
                localityFallbackQuery.add(localityTypeQuery, Occur.MUST);

                mainQuery.add(localityFallbackQuery, Occur.SHOULD);
            }            
        }

        // filter query 
        BooleanQuery filterQuery = new BooleanQuery();
        if (country != null) {
            filterQuery.add(CountryQueryBuilder.buildTermQuery(stdAddress, schemaName), Occur.MUST);
        }

        if (null != stateName && StringUtils.isNotBlank(stateName.getBody())) {
            filterQuery.add(StateQueryBuilder.buildExactQuery(stdAddress, schemaName), Occur.MUST);
        }

        // The county narrows results only when county indexing is enabled for the country. The
        // country passed here may be null.
        if (null != county && AdminConfigurationHelper.getInstance()
                .isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())) {
            filterQuery.add(CountyQueryBuilder.buildTermQuery(stdAddress, languageCode, schemaName), Occur.MUST);
        }

        // The filter restricts matches without adding to the score. If there is no country, state
        // or county, filterQuery has no clauses and the main query is returned unfiltered.
        if (filterQuery.getClauses().length < 1) {
            return mainQuery;
        }
        Filter filter = new QueryWrapperFilter(filterQuery);
        return new FilteredQuery(mainQuery, filter);
    }

    /**
     *build zip query for city, locality and neighbourhood index.
     *
     * @param stdAddress address to match
     * @param context geocoding context
     * @param schemaName schema name
     * @return the zip query, or null if no admin level can be matched
     */
    protected Query buildZipQuery(StdAddress stdAddress, GeoCodingContext context, String schemaName) throws QueryBuildFaildException {
        Admin city = stdAddress.getCity();
        Admin locality = stdAddress.getLocality();
        Admin neighbourhood = stdAddress.getNeighbourhood();
        ACCountry acCountry = stdAddress.getCountry();
        NormalizeName stateName = stdAddress.getState();

        List<ACLanguage> languageCode = context.getSearchedACLanguage();

        AdminConfigurationHelper adminConfigHelper = AdminConfigurationHelper.getInstance();

        BooleanQuery query = new BooleanQuery();

        // city
        if ((ACCountry.GIBRALTAR.equals(acCountry) || city != null) && adminConfigHelper.isEnable(acCountry, AddressSchema.STR_INDEXED_CITY.getField())) {
            /*
             * A sub query must have the following conditions at the same time:
             * 1. city name equals (not checked for Gibraltar)
             * 2. (city type == city || city type == salvage city)
             **/
            // matches city info
            BooleanQuery cityQuery = new BooleanQuery();
            if (!ACCountry.GIBRALTAR.equals(acCountry)) {
                cityQuery.add(CityQueryBuilder.buildTermQuery(stdAddress, languageCode, schemaName), Occur.MUST);
            }
            // city type
            BooleanQuery cityTypeQuery = new BooleanQuery();
            cityTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY, schemaName), Occur.SHOULD);
            cityTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, schemaName), Occur.SHOULD);
            cityQuery.add(cityTypeQuery, Occur.MUST);

            // Each admin level is added as SHOULD, so a match on city, locality or neighbourhood
            // is enough.
            query.add(cityQuery, Occur.SHOULD);
        }

        // locality
        if (locality != null && adminConfigHelper.isEnable(acCountry, AddressSchema.STR_INDEXED_LOCALITY.getField())) {
            /*
             * A sub query must have the following conditions at the same time:
             * 1. locality name equals
             * 2. (locality type == locality || locality type == salvage locality)
             */
            // matches locality info
            BooleanQuery localityQuery = new BooleanQuery();
            localityQuery.add(LocalityQueryBuilder.buildTermQuery(stdAddress, languageCode, schemaName), Occur.MUST);
            // locality type
            BooleanQuery localityTypeQuery = new BooleanQuery();
            localityTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, schemaName), Occur.SHOULD);
            localityTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY, schemaName), Occur.SHOULD);
            localityQuery.add(localityTypeQuery, Occur.MUST);

            query.add(localityQuery, Occur.SHOULD);
        }

        // neighbourhood
        if (null != neighbourhood && adminConfigHelper.isEnable(acCountry, AddressSchema.STR_INDEXED_NEIGHBOURHOOD.getField())) {
            /*
             * A sub query must have the following conditions at the same time:
             * 1. neighbourhood name equals
             * 2. neighbourhood type == neighbourhood
             */
            // matches neighbourhood info
            BooleanQuery neighbourQuery = new BooleanQuery();
            neighbourQuery.add(NeighbourhoodQueryBuilder.buildTermQuery(stdAddress, languageCode, schemaName), Occur.MUST);
            // neighbourhood type
            neighbourQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_NEIGHBOURHOOD, schemaName), Occur.MUST);

            query.add(neighbourQuery, Occur.SHOULD);
        }

        // If no admin level is present and enabled, the method returns null rather than an empty
        // query.
        if (query.getClauses() == null || query.getClauses().length < 1) {
            return null;
        }

        // filter query: country and state must match
        BooleanQuery filterQuery = new BooleanQuery();
        if (acCountry != null) {
            filterQuery.add(CountryQueryBuilder.buildTermQuery(stdAddress, schemaName), Occur.MUST);
        }

        if (null != stateName && StringUtils.isNotBlank(stateName.getBody())) {
            filterQuery.add(StateQueryBuilder.buildExactQuery(stdAddress, schemaName), Occur.MUST);
        }

        // Unlike the city query, this filter has no county clause; only country and state are
        // required.
        Filter filter = new QueryWrapperFilter(filterQuery);
        return new FilteredQuery(query, filter);
    }
}
