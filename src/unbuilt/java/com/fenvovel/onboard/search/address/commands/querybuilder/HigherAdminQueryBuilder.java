/*
 * Builds admin-index queries for LOCALITY requests that name a city and for ZIP requests. The
 * LOCALITY path asks for a city record, or a locality record standing in for the city, filtered by
 * whatever country, state and county are given. The ZIP path offers city and locality alternatives
 * as enabled by configuration and filters by country and state. Both paths read address parts from
 * the request's StdAddress and languages from the context, and null means no query was built.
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

public class HigherAdminQueryBuilder extends QueryBuilder {

    /**
     * A LOCALITY request without a city, and any type other than LOCALITY or ZIP, returns null. If
     * the city path throws, the failure is printed and control falls to the ZIP check, which fails
     * for a LOCALITY request, so null is returned as well.
     */
    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        StdAddress address = request.getStdAddress();

        if (GeoCodingRequest.SearchType.LOCALITY == request.getType() && address.getCity() != null) {
            try {
                return buildCityQuery(address, context, adminSchemaName);
            } catch (QueryBuildFaildException e) {
                e.printStackTrace();
            }
        }

        if (GeoCodingRequest.SearchType.ZIP== request.getType()) {
            try {
                return buildZipQuery(address, context, adminSchemaName);
            } catch (QueryBuildFaildException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Builds in operand a disjunction of up to three alternatives, each pairing a name term with a
     * record-type group. For example, a city and a locality both named Springfield give the city
     * alternative and the same-name locality alternative. A locality named Shelbyville leaves only
     * the city alternative. No locality gives the city alternative plus the open alternative
     * below.
     */
    private Query buildCityQuery(StdAddress address, GeoCodingContext context, String adminSchemaName)
            throws QueryBuildFaildException {

        Admin city = address.getCity();
        NormalizeName state = address.getState();
        ACCountry country = address.getCountry();
        Admin county = address.getCounty();
        List<ACLanguage> filedsLanguage = context.getSearchedACLanguage();

        if (city == null) {
            return null;
        }

        BooleanQuery operand = new BooleanQuery();
        BooleanQuery cityQuery;
        BooleanQuery typeQuery;
        cityQuery = new BooleanQuery();
        typeQuery = new BooleanQuery();

        // Plain and salvage city types are alternatives within one required group, so either type
        // satisfies the city alternative.
        typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY, adminSchemaName),
                BooleanClause.Occur.SHOULD);
        typeQuery.add(
                IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, adminSchemaName),
                BooleanClause.Occur.SHOULD);
        cityQuery.add(typeQuery, BooleanClause.Occur.MUST);
        // The city term is built with the searched languages and must match together with the type
        // group.
        cityQuery.add(CityQueryBuilder.buildTermQuery(address, filedsLanguage, adminSchemaName),
                BooleanClause.Occur.MUST);
        operand.add(cityQuery, BooleanClause.Occur.SHOULD);

        // a locality with the same name as the city may also stand for the city
        Admin locality = address.getLocality();
        if(locality != null) {
        	// Names are compared with equals on the original names, so the city's original name
        	// must be non-null whenever a locality is present; a differing name adds nothing.
        	if(city.getOriginalName().equals(locality.getOriginalName())) {
        		BooleanQuery localityQuery = new BooleanQuery();
        		localityQuery.add(LocalityQueryBuilder.buildTermQuery(
        				address, filedsLanguage, adminSchemaName),
        				BooleanClause.Occur.MUST);
        		BooleanQuery typeTwoQuery = new BooleanQuery();
        		typeTwoQuery.add(IndexTypeQueryBuilder.buildTermQuery(
        				AddressSchema.STR_TYPE_LOCALITY, adminSchemaName),
        				BooleanClause.Occur.SHOULD);
            	typeTwoQuery .add(IndexTypeQueryBuilder.buildTermQuery(
            			AddressSchema.STR_TYPE_SALVAGE_LOCALITY, adminSchemaName),
            			BooleanClause.Occur.SHOULD);
        		localityQuery.add(typeTwoQuery, BooleanClause.Occur.MUST);
        		operand.add(localityQuery, BooleanClause.Occur.SHOULD);
        	}
        }

        BooleanQuery openQuery = new BooleanQuery();

        // With no locality on the address, this alternative accepts a locality-type record that
        // carries both the city term and the locality term built from the same address.
        if ( locality == null) {
            openQuery.add(CityQueryBuilder.buildTermQuery(address, filedsLanguage, adminSchemaName),
                    BooleanClause.Occur.MUST);
            openQuery.add(LocalityQueryBuilder.buildTermQuery(address, filedsLanguage, adminSchemaName),
                    BooleanClause.Occur.MUST);
            BooleanQuery typeTwoQuery = new BooleanQuery();
            typeTwoQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY,
                    adminSchemaName), BooleanClause.Occur.SHOULD);
            typeTwoQuery .add(
                    IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY,
                            adminSchemaName), BooleanClause.Occur.SHOULD);
            openQuery.add(typeTwoQuery, BooleanClause.Occur.MUST);
            operand.add(openQuery, BooleanClause.Occur.SHOULD);
        }

        // The filter restricts which records may match without changing scores, and each part the
        // address supplies adds a MUST clause.
        BooleanQuery filterQuery = new BooleanQuery();
        if ( country != null ) {
            filterQuery.add(CountryQueryBuilder.buildTermQuery(address, adminSchemaName), BooleanClause.Occur.MUST);
        }

        if ( null != state && StringUtils.isNotBlank(state.getBody()) ) {
            filterQuery.add(StateQueryBuilder.buildExactQuery(address, adminSchemaName), BooleanClause.Occur.MUST);
        }

        // The county is used only when county indexing is enabled for this country.
        if ( null != county
                && AdminConfigurationHelper.isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField()) ) {
            filterQuery.add(CountyQueryBuilder.buildTermQuery(address, filedsLanguage, adminSchemaName),
                    BooleanClause.Occur.MUST);
        }

        // With no country, no non-blank state and no enabled county, the operand is returned
        // unfiltered rather than wrapped.
        if (filterQuery.getClauses().length < 1) {
            return operand;
        }
        return new FilteredQuery(operand, new QueryWrapperFilter(filterQuery));
    }

    /**
     * Protected, so subclasses may call or override it. Builds up to two SHOULD alternatives: a
     * city-type record with the city term, and a locality-type record with the locality term. Each
     * is added only when that level is indexed for the country, and with both enabled a record
     * matches by either.
     */
    protected Query buildZipQuery(StdAddress address, GeoCodingContext context, String adminSchemaName)
            throws QueryBuildFaildException {
        Admin city = address.getCity();
        Admin locality = address.getLocality();
        ACCountry country = address.getCountry();
        NormalizeName state = address.getState();
        List<ACLanguage> filedsLanguage = context.getSearchedACLanguage();

        BooleanQuery superQuery = new BooleanQuery();
        BooleanQuery subQuery = null;
        BooleanQuery typeQuery = null;

        if ((city != null)
                && (AdminConfigurationHelper.isEnable(country, AddressSchema.STR_INDEXED_CITY.getField()))) {
            // subQuery and typeQuery are given fresh objects in each block, so the two
            // alternatives share no clauses.
            subQuery = new BooleanQuery();
            subQuery.add(CityQueryBuilder.buildTermQuery(address, filedsLanguage, adminSchemaName),
                    BooleanClause.Occur.MUST);
            typeQuery = new BooleanQuery();
            typeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY, adminSchemaName),
                    BooleanClause.Occur.SHOULD);
            typeQuery.add(
                    IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, adminSchemaName),
                    BooleanClause.Occur.SHOULD);
            subQuery.add(typeQuery, BooleanClause.Occur.MUST);
            superQuery.add(subQuery, BooleanClause.Occur.SHOULD);
        }

        if (locality != null
                && (AdminConfigurationHelper.isEnable(country, AddressSchema.STR_INDEXED_LOCALITY.getField()))) {
            subQuery = new BooleanQuery();
            subQuery.add(LocalityQueryBuilder.buildTermQuery(address, filedsLanguage, adminSchemaName),
                    BooleanClause.Occur.MUST);
            typeQuery = new BooleanQuery();
            typeQuery.add(
                    IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, adminSchemaName),
                    BooleanClause.Occur.SHOULD);
            typeQuery.add(
                    IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY,
                            adminSchemaName), BooleanClause.Occur.SHOULD);

            subQuery.add(typeQuery, BooleanClause.Occur.MUST);
            superQuery.add(subQuery, BooleanClause.Occur.SHOULD);
        }

        // neither city nor locality could be queried
        if ((superQuery.getClauses() == null) || (superQuery.getClauses().length < 1)) {
            return null;
        }

        // This filter holds only country and state, with no county or record-type clause, since
        // each alternative carries its own type group.
        BooleanQuery filterQuery = new BooleanQuery();
        if (country != null) {
            filterQuery.add(CountryQueryBuilder.buildTermQuery(address, adminSchemaName),
                    BooleanClause.Occur.MUST);
        }

        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            filterQuery.add(StateQueryBuilder.buildExactQuery(address, adminSchemaName),
                    BooleanClause.Occur.MUST);
        }

        return new FilteredQuery(superQuery, new QueryWrapperFilter(filterQuery));
    }

}
