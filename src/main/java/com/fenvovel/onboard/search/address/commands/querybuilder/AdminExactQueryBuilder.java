/*
 * Builds Lucene queries that look up one administrative record (a locality, county, city, postal
 * code or state) from a request's standardized address. buildQuery picks one private builder by
 * request type and passes the adminSchemaName inherited from QueryBuilder. Each builder returns
 * null when the address lacks the field it needs. Every builder splits its work the same way: the
 * name terms go into the scored query, while the record-type, country, state and (where
 * configured) county terms go into a QueryWrapperFilter wrapped by a FilteredQuery, so they narrow
 * the hits without changing their scores. Whether city and county terms take part depends on
 * AdminConfigurationHelper settings for the address's country.
 */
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

public class AdminExactQueryBuilder extends QueryBuilder {
    /**
     * Dispatches on the request type. A type with no case here, or a builder that returns null,
     * gives null. A QueryBuildFaildException thrown by a builder is printed and also turned into
     * null, so callers must treat null as "no query". Runtime exceptions are not caught.
     */
    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        StdAddress stdAddr = request.getStdAddress();
        try {
            switch (request.getType()) {
                case LOCALITY:
                return buildLocalityQuery(stdAddr, request, context, adminSchemaName);
                case COUNTY:
                return buildCountyQuery(stdAddr, request, context, adminSchemaName);
                case CITY:
                return buildCityQuery(stdAddr, request, context, adminSchemaName);
                case ZIP:
                return buildZipQuery(stdAddr, request, context, adminSchemaName);
                case STATE:
                return buildStateQuery(stdAddr, request, context, adminSchemaName);
            }
        }
        catch (QueryBuildFaildException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requires a locality and returns null otherwise. The locality term is always scored. The city
     * term becomes a second required scored clause only when a city is present and city indexing
     * is enabled for the country. Example: locality and country set, with city, state and county
     * absent, gives a scored query of the locality term alone, filtered by (locality or
     * salvage-locality type) AND country.
     */
    private Query buildLocalityQuery(StdAddress stdAddress, GeoCodingRequest geoCodingRequest,
            GeoCodingContext geocodingContext, String billboardTypeSchemaName) throws QueryBuildFaildException {
        Admin locality = stdAddress.getLocality();
        Admin city = stdAddress.getCity();
        NormalizeName state = stdAddress.getState();
        ACCountry country = stdAddress.getCountry();
        Admin county = stdAddress.getCounty();
        List<ACLanguage> acLanguages = geocodingContext.getSearchedACLanguage();

        if (locality == null) {
            return null;
        }

        BooleanQuery query = new BooleanQuery();
        Query localityQuery = LocalityQueryBuilder.buildTermQuery(stdAddress, acLanguages, billboardTypeSchemaName);
        query.add(localityQuery, BooleanClause.Occur.MUST);

        if (null != city && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_CITY.getField())) {
            Query cityQuery = CityQueryBuilder.buildTermQuery(stdAddress, acLanguages, billboardTypeSchemaName);
            query.add(cityQuery, BooleanClause.Occur.MUST);

        }

        // Filter clauses must all match but add nothing to the score.
        BooleanQuery adminQuery = new BooleanQuery();

        // With only SHOULD clauses inside, this sub-query needs at least one of them, so either a
        // plain or a salvage locality record qualifies.
        BooleanQuery localityTypeQuery = new BooleanQuery();
        Query typeNameQuery1 = IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY,
                billboardTypeSchemaName);

        localityTypeQuery.add(typeNameQuery1, BooleanClause.Occur.SHOULD);

        Query typeNameQuery2 = IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY,
                billboardTypeSchemaName);
        localityTypeQuery.add(typeNameQuery2, BooleanClause.Occur.SHOULD);

        adminQuery.add(localityTypeQuery, BooleanClause.Occur.MUST);
        if (country != null) {
            Query countryQuery = CountryQueryBuilder.buildTermQuery(stdAddress, billboardTypeSchemaName);
            adminQuery.add(countryQuery, BooleanClause.Occur.MUST);
        }

        // State is matched exactly, and only when its body has non-whitespace text; a blank state
        // adds no restriction.
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            Query stateQuery = StateQueryBuilder.buildExactQuery(stdAddress, billboardTypeSchemaName);
            adminQuery.add(stateQuery, BooleanClause.Occur.MUST);
        }

        // County restricts only when it is present and county indexing is enabled for the country.
        if (null != county && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())) {
            Query countyQuery = CountyQueryBuilder.buildTermQuery(stdAddress, acLanguages, billboardTypeSchemaName);
            adminQuery.add(countyQuery, BooleanClause.Occur.MUST);
        }

        // The filter decides which documents pass, and only the terms in query affect ranking.
        return new FilteredQuery(query, new QueryWrapperFilter(adminQuery));

    }

    /**
     * Requires a city. The scored part is a disjunction of alternatives, so a city request can
     * also be met by a locality record that carries the city's name. query1 (a city or
     * salvage-city record whose city term matches) is always added. query2 is added when the
     * locality has the same original name as the city, and query4 when there is no locality. A
     * locality is either null, same-named or different, so at most one of query2 and query4 is
     * added.
     */
    private Query buildCityQuery(StdAddress stdAddress, GeoCodingRequest geoCodingRequest,
            GeoCodingContext geocodingContext, String billboardTypeSchemaName) throws QueryBuildFaildException {
        Admin city = stdAddress.getCity();
        NormalizeName state = stdAddress.getState();
        ACCountry country = stdAddress.getCountry();
        Admin county = stdAddress.getCounty();
        List<ACLanguage> acLanguages = geocodingContext.getSearchedACLanguage();

        if (city == null) {
            return null;
        }

        BooleanQuery stdCityQuery = new BooleanQuery();
        BooleanQuery query1 = new BooleanQuery();

        BooleanQuery cityTypeQuery = new BooleanQuery();
        Query typeNameQuery1 = IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY,
                billboardTypeSchemaName);
        cityTypeQuery.add(typeNameQuery1, BooleanClause.Occur.SHOULD);

        Query typeNameQuery2 = IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY,
                billboardTypeSchemaName);
        cityTypeQuery.add(typeNameQuery2, BooleanClause.Occur.SHOULD);
        query1.add(cityTypeQuery, BooleanClause.Occur.MUST);

        Query cityQuery = CityQueryBuilder.buildTermQuery(stdAddress, geocodingContext.getSearchedACLanguage(),
                billboardTypeSchemaName);
        query1.add(cityQuery, BooleanClause.Occur.MUST);
        stdCityQuery.add(query1, BooleanClause.Occur.SHOULD);

        Admin locality = stdAddress.getLocality();
        // Same-name case: if city and locality are both "Springfield", a locality or
        // salvage-locality record matching the locality term also counts as a city hit.
        if (locality != null && city.getOriginalName().equals(locality.getOriginalName())) {
            BooleanQuery query2 = new BooleanQuery();
            Query localityQuery = LocalityQueryBuilder.buildTermQuery(stdAddress, acLanguages, billboardTypeSchemaName);
            query2.add(localityQuery, BooleanClause.Occur.MUST);

            BooleanQuery localityTypeQuery = new BooleanQuery();
            Query typeNameQuery3 = IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY,
                    billboardTypeSchemaName);

            localityTypeQuery.add(typeNameQuery3, BooleanClause.Occur.SHOULD);

            Query typeNameQuery4 = IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY,
                    billboardTypeSchemaName);
            localityTypeQuery.add(typeNameQuery4, BooleanClause.Occur.SHOULD);

            query2.add(localityTypeQuery, BooleanClause.Occur.MUST);
            stdCityQuery.add(query2, BooleanClause.Occur.SHOULD);
        }

        BooleanQuery query4 = new BooleanQuery();
        // With no locality, the city name is used as a locality name. The address is copied and
        // the copy's locality is set to its city, so LocalityQueryBuilder sees the city's name
        // while stdAddress itself keeps its null locality. Only the plain locality type is
        // accepted here, not the salvage type.
        if (locality == null) {
            StdAddress tmpAdrr = new StdAddress(stdAddress);
            tmpAdrr.setLocality(tmpAdrr.getCity());
            query4.add(CityQueryBuilder.buildTermQuery(tmpAdrr, acLanguages, billboardTypeSchemaName), BooleanClause.Occur.MUST);
            query4.add(LocalityQueryBuilder.buildTermQuery(tmpAdrr, acLanguages, billboardTypeSchemaName), BooleanClause.Occur.MUST);
            query4.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, billboardTypeSchemaName), BooleanClause.Occur.MUST);
            stdCityQuery.add(query4, BooleanClause.Occur.SHOULD);
        }

        // No record-type clause goes into this filter, because each alternative above carries its
        // own type restriction.
        BooleanQuery adminQuery = new BooleanQuery();

        if (country != null) {
            Query countryQuery = CountryQueryBuilder.buildTermQuery(stdAddress, billboardTypeSchemaName);
            adminQuery.add(countryQuery, BooleanClause.Occur.MUST);
        }

        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            Query stateQuery = StateQueryBuilder.buildExactQuery(stdAddress, billboardTypeSchemaName);
            adminQuery.add(stateQuery, BooleanClause.Occur.MUST);
        }
        if (null != county && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())) {
            Query countyQuery = CountyQueryBuilder.buildTermQuery(stdAddress, acLanguages, billboardTypeSchemaName);
            adminQuery.add(countyQuery, BooleanClause.Occur.MUST);
        }

        // An empty BooleanQuery matches no documents, so using it as a filter would hide every
        // hit. With no country, state or county, the scored query is returned unfiltered.
        if (adminQuery.getClauses().length == 0) {
            return stdCityQuery;
        }
        return new FilteredQuery(stdCityQuery, new QueryWrapperFilter(adminQuery));

    }

    /**
     * Requires a county. Only the county term is scored, and the filter requires the county record
     * type, plus country and a non-blank state when present. The county-indexing setting is not
     * consulted here.
     */
    private Query buildCountyQuery(StdAddress stdAddress, GeoCodingRequest geoCodingRequest,
            GeoCodingContext geocodingContext, String billboardTypeSchemaName) throws QueryBuildFaildException {
        Admin county = stdAddress.getCounty();
        NormalizeName state = stdAddress.getState();
        ACCountry country = stdAddress.getCountry();
        if (county == null) {
            return null;
        }
        Query countyQuery = CountyQueryBuilder.buildTermQuery(stdAddress, geocodingContext.getSearchedACLanguage(),
                billboardTypeSchemaName);
        BooleanQuery adminQuery = new BooleanQuery();
        Query countyTypeQuery = IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_COUNTY,
                billboardTypeSchemaName);
        adminQuery.add(countyTypeQuery, BooleanClause.Occur.MUST);
        if (country != null) {
            Query countryQuery = CountryQueryBuilder.buildTermQuery(stdAddress, billboardTypeSchemaName);
            adminQuery.add(countryQuery, BooleanClause.Occur.MUST);
        }

        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            Query stateQuery = StateQueryBuilder.buildExactQuery(stdAddress, billboardTypeSchemaName);
            adminQuery.add(stateQuery, BooleanClause.Occur.MUST);
        }

        return new FilteredQuery(countyQuery, new QueryWrapperFilter(adminQuery));

    }

    /**
     * Requires a postal code, which is matched by its original form. This builder catches its own
     * QueryBuildFaildException, so it declares none. The type filter always accepts plain
     * postal-code records and widens to rich types only for the data sources the request lists.
     * For example, a request listing only HERE_RICH_ZIPCODE accepts plain or RICH_POSTALCODE
     * records but not RICH_POSTALCODE_LAT.
     */
    private Query buildZipQuery(StdAddress stdAddress, GeoCodingRequest geoCodingRequest,
            GeoCodingContext geocodingContext, String billboardTypeSchemaName) {

        NormalizeName state = stdAddress.getState();
        ACCountry country = stdAddress.getCountry();

        if (stdAddress.getPostalcode() == null) {
            return null;
        }
        try {
            Query zipQuery = PostalCodeQueryBuilder.buildTermOriginalQuery(stdAddress, billboardTypeSchemaName);
            BooleanQuery adminQuery = new BooleanQuery();

            BooleanQuery zipTypeQuery = new BooleanQuery();
            // The type terms use the inherited adminSchemaName. buildQuery passes that same field
            // as billboardTypeSchemaName, so both names agree on this path.
            Query zipTypeNameQuery1 = IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_POSTALCODE,
                    adminSchemaName);
            zipTypeQuery.add(zipTypeNameQuery1, BooleanClause.Occur.SHOULD);

            if (geoCodingRequest.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE)) {
                Query zipTypeNameQuery2 = IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_RICH_POSTALCODE,
                        adminSchemaName);
                zipTypeQuery.add(zipTypeNameQuery2, BooleanClause.Occur.SHOULD);
            }
            if (geoCodingRequest.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT)) {
                Query zipTypeNameQuery3 = IndexTypeQueryBuilder.buildTermQuery(
                        AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT, adminSchemaName);
                zipTypeQuery.add(zipTypeNameQuery3, BooleanClause.Occur.SHOULD);
            }
            adminQuery.add(zipTypeQuery, BooleanClause.Occur.MUST);

            if (country != null) {
                Query countryQuery = CountryQueryBuilder.buildTermQuery(stdAddress, billboardTypeSchemaName);
                adminQuery.add(countryQuery, BooleanClause.Occur.MUST);
            }

            if (null != state && StringUtils.isNotBlank(state.getBody())) {
                Query stateQuery = StateQueryBuilder.buildExactQuery(stdAddress, billboardTypeSchemaName);
                adminQuery.add(stateQuery, BooleanClause.Occur.MUST);

            }
            return new FilteredQuery(zipQuery, new QueryWrapperFilter(adminQuery));
        }
        catch (QueryBuildFaildException e) {
            // A checked build failure is printed and results in null; runtime exceptions propagate.
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Requires a non-null address that has a state; a null stdAddress gives null rather than an
     * exception. The state is scored by exact match. The filter requires the state record type and
     * the country term, and the country clause is always added here.
     */
    private Query buildStateQuery(StdAddress stdAddress, GeoCodingRequest geoCodingRequest,
            GeoCodingContext geocodingContext, String billboardTypeSchemaName) throws QueryBuildFaildException {
        if (null != stdAddress && null != stdAddress.getState()) {
            Query stateQuery = StateQueryBuilder.buildExactQuery(stdAddress, billboardTypeSchemaName);

            BooleanQuery adminQuery = new BooleanQuery();
            Query stateTypeQuery = IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_STATE,
                    billboardTypeSchemaName);
            adminQuery.add(stateTypeQuery, BooleanClause.Occur.MUST);
            Query countryQuery = CountryQueryBuilder.buildTermQuery(stdAddress, billboardTypeSchemaName);
            adminQuery.add(countryQuery, BooleanClause.Occur.MUST);
            return new FilteredQuery(stateQuery, new QueryWrapperFilter(adminQuery));
        }
        return null;

    }

}
