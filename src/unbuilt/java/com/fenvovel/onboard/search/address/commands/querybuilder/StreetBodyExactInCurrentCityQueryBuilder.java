/*
 * Builds a street search confined to the user's current location, where every clause added is
 * required. The street must match, a cross-street must match when one is given, and each admin
 * level from the request's LocationContext that is present and enabled for the address's country
 * adds a further filter. buildQuery overrides the base entry point and drives the flow itself,
 * calling the street and cross-street hooks below. Those hooks OR a language query with an szm
 * prefix term query for Chinese or Korean. The postal code hook picks a prefix or original-body
 * query by whether the postal code has a prefix string.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * this builder include search list below:
 * street, postalcode, locality, city, county,xstreet,state<br>
 * user query -->[this builder] --> user search<br>
 */
public class StreetBodyExactInCurrentCityQueryBuilder extends AbstractStreetQueryBuilder {

    /**
     * Returns null when the street hook yields null or the request has no LocationContext.
     * Otherwise a hit needs the street, the cross-street if any, and each enabled admin filter.
     */
    @Override
    public Query buildQuery(GeoCodingRequest geoRequest, GeoCodingContext geoContext) throws QueryBuildFaildException {
        StdAddress stdAddress = geoRequest.getStdAddress();
        // The schema is always the street schema, whatever the request holds.
        String schemaName = AddressSchema.getStreetSchemaName();
        ACCountry acCountry = stdAddress.getCountry();
        List<ACLanguage> searchedACLanguage = geoContext.getSearchedACLanguage();

        BooleanQuery baseQuery = new BooleanQuery();
        // street
        Query streetQuery = buildStreetQuery(stdAddress, schemaName, searchedACLanguage);
        // A null street query ends the build before any cross-street or admin clause is added.
        if (streetQuery == null) {
            return null;
        }
        baseQuery.add(streetQuery, BooleanClause.Occur.MUST);

        // xstreet
        if (null != stdAddress.getXstreet()) {
            // A null cross-street query is skipped rather than ending the build, so the search
            // then runs without a cross-street clause.
            Query xstreetQuery = buildXstreetQuery(stdAddress, schemaName, searchedACLanguage);
            if (null != xstreetQuery) {
                baseQuery.add(xstreetQuery, BooleanClause.Occur.MUST);
            }
        }

        LocationContext locationContext = geoRequest.getLocationContext();
        // The location check comes after the street work, so a request without LocationContext
        // still builds street clauses and then discards them by returning null.
        if (null == locationContext) {
            return null;
        }
        // admin filters taken from the current location
        StdAddress city = new StdAddress();
        // The admin builders read from a StdAddress, so the location's fields are copied into a
        // fresh one. The request's street and cross-street are not carried over.
        city.setPostalcode(locationContext.getPostalcode());
        city.setLocality(locationContext.getLocality());
        city.setCity(locationContext.getCity());
        city.setCounty(locationContext.getCounty());
        city.setState(locationContext.getState());
        city.setCountry(locationContext.getAcCountry());

        Admin localityAdmin = city.getLocality();
        Admin cityAdmin = city.getCity();
        // Each filter needs the admin value to be present and AdminConfigurationHelper to enable
        // that indexed field for the country. That country comes from the request's address, not
        // from the location.
        if (localityAdmin != null && AdminConfigurationHelper.isEnable(acCountry, AddressSchema.STR_INDEXED_LOCALITY.getField())) {
            baseQuery.add(LocalityQueryBuilder.buildTermQuery(city, searchedACLanguage, schemaName), BooleanClause.Occur.MUST);
        }
        if (cityAdmin != null && AdminConfigurationHelper.isEnable(acCountry, AddressSchema.STR_INDEXED_CITY.getField())) {
            baseQuery.add(CityQueryBuilder.buildTermQuery(city, searchedACLanguage, schemaName), BooleanClause.Occur.MUST);
        }
        // Presence is tested on the LocationContext here rather than on the copy. The postal code
        // filter is a prefix query over the original value, not a term query.
        if (locationContext.getPostalcode() != null
                && AdminConfigurationHelper.isEnable(acCountry, AddressSchema.STR_INDEXED_POSTALCODE.getField())) {
            baseQuery.add(PostalCodeQueryBuilder.buildPrefixOriginalQuery(city, schemaName), BooleanClause.Occur.MUST);
        }
        if (null != locationContext.getCounty()
                && AdminConfigurationHelper.isEnable(acCountry, AddressSchema.STR_INDEXED_COUNTY.getField())) {
            baseQuery.add(CountyQueryBuilder.buildTermQuery(city, searchedACLanguage, schemaName), BooleanClause.Occur.MUST);
        }
        NormalizeName state = locationContext.getState();
        // State needs four conditions: a non-null state, a non-blank body, the field enabled for
        // the country, and StreetRegionConfigHelper accepting the country's ISO2 name as a
        // sub-region country. For example, a state whose body is only spaces is skipped even when
        // the field is enabled.
        if (null != state && StringUtils.isNotBlank(state.getBody())
                && AdminConfigurationHelper.isEnable(acCountry, AddressSchema.STR_INDEXED_STATE.getField())
                && StreetRegionConfigHelper.isCountrySubRegion(acCountry.getIso2Name())) {
            baseQuery.add(StateQueryBuilder.buildExactQuery(city, schemaName), BooleanClause.Occur.MUST);
        }

        return baseQuery;
    }

    @Override
    protected Query buildStreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguage)
            throws QueryBuildFaildException {
        // Joined as SHOULD clauses, so at least one of the language and szm prefix clauses must
        // match the street.
        BooleanQuery streetBaseQuery = new BooleanQuery();
        streetBaseQuery.add(StreetQueryBuilder.buildLanguageQuery(stdAddress, searchedACLanguage, schemaName), BooleanClause.Occur.SHOULD);
        if (searchedACLanguage.contains(ACLanguage.CHINESE)) {
            streetBaseQuery.add(StreetQueryBuilder.buildSzmPrefixTermQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        }
        // Korean reuses the same szm prefix clause as Chinese.
        if (searchedACLanguage.contains(ACLanguage.parse("KOR"))) {
            streetBaseQuery.add(StreetQueryBuilder.buildSzmPrefixTermQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        }
        return streetBaseQuery;
    }

    @Override
    protected Query buildXstreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguage)
            throws QueryBuildFaildException {
        BooleanQuery xstreetBaseQuery = new BooleanQuery();
        xstreetBaseQuery.add(XStreetQueryBuilder.buildLanguageQuery(stdAddress, searchedACLanguage, schemaName), BooleanClause.Occur.SHOULD);
        if (searchedACLanguage.contains(ACLanguage.CHINESE)) {
            xstreetBaseQuery.add(XStreetQueryBuilder.buildSzmPrefixTermQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        }
        if (searchedACLanguage.contains(ACLanguage.parse("KOR"))) {
            xstreetBaseQuery.add(XStreetQueryBuilder.buildSzmPrefixTermQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        }
        return xstreetBaseQuery;
    }

    @Override
    protected Query buildPostalCodeQuery(StdAddress stdAddress, String schemaName) throws QueryBuildFaildException {
        PostalCode postalcode = stdAddress.getPostalcode();
        Query query = null;

        // A non-empty prefix string selects the prefix query; an empty or null one falls back to
        // the original-body prefix query. The postal code object itself must be non-null.
        if (!StringUtils.isEmpty(postalcode.getPrefixString())) {
            query = PostalCodeQueryBuilder.buildPrefixQuery(stdAddress, schemaName);
        } else {
            query = PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(stdAddress, schemaName);
        }
        return query;
    }

}
