/*
 * Builds Lucene queries that match parts of a standardized address fuzzily, each scored by a fuzzy
 * text match and narrowed by a filter that does not score. Every builder reads a StdAddress and
 * returns null when the part it centers on is missing. Otherwise it wraps its fuzzy query in a
 * FilteredQuery whose QueryWrapperFilter holds MUST constraints, so the filter restricts hits
 * without changing scores. Which admin levels join a filter depends on AdminConfigurationHelper's
 * per-country switches and on whether the country and state fields are set. The fuzzy queries use
 * the inherited searchedLanguage and the schemaName passed in.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;

public class FuzzyQueryBuildCommand extends AbstractQueryBuildCommand {
    /**
     * Finds streets by fuzzy name near a point, for addresses with no admin part to anchor on.
     * Returns null unless the street has a non-blank original name; the check reads the original
     * name while the query text is the street body. Once a street is present, geoCode must be
     * non-null.
     */
    @Override
    protected Query buildNoAdminQuery(StdAddress stdAddress, GeoCode geoCode, float radius, String schemaName) {
        // The search radius (km) gives the geohash length of the cells around the point.
        int precision = GeohashHelper.getGeohashLengthByDistanceInKM(radius);
        Street street = stdAddress.getStreet();
        if(street != null && StringUtils.isNotBlank(street.getOriginalName())){
            Query streetQuery =
                    LuceneQueryHelper.buildFuzzyQueryInMultiLang("street", street.getBody(), searchedLanguage, schemaName);
            // The set keeps each cell hash once, so no duplicate prefix clause is added.
            Set<String> geohashes = new HashSet<String>();
            geohashes.addAll(GeohashHelper
                    .getAdjacentGeohashes(geoCode.getLatitude(), geoCode.getLongitude(), precision));
            // Holds only SHOULD clauses, so a street passes when its street_geohash starts with
            // any one cell hash, which means its geohash lies inside that cell.
            org.apache.lucene.search.BooleanQuery geoHashBooleanQuery = new org.apache.lucene.search.BooleanQuery();
            for(String geohash : geohashes) {
                PrefixQuery geohashPrefixQuery = new PrefixQuery(new Term("street_geohash", geohash));
                geoHashBooleanQuery.add(geohashPrefixQuery, BooleanClause.Occur.SHOULD);
            }
            // Hits are scored by street name similarity alone; the geohash clauses only restrict
            // them.
            return new FilteredQuery(streetQuery, new QueryWrapperFilter(geoHashBooleanQuery));
        }
        return null;
    }

    /**
     * Finds city records by fuzzy name and returns null without a city. The filter always requires
     * type city or salvage_city, then adds country, state and county only when each is known;
     * county also needs the county level enabled for the country.
     */
    @Override
    protected Query buildCityQuery(StdAddress stdAddress, String schemaName) {
        Admin city  = stdAddress.getCity();
        ACCountry country = stdAddress.getCountry();
        NormalizeName state = stdAddress.getState();
        Admin county = stdAddress.getCounty();
        if(city == null) {
            return null;
        }
        Query cityQuery = LuceneQueryHelper.buildFuzzyQueryInMultiLang("city", city.getBody(), searchedLanguage, schemaName);
        BooleanQuery filterQuery = new BooleanQuery();
        BooleanQuery typeQuery = new BooleanQuery();
        // Both type clauses are SHOULD inside a group that is itself MUST, so a record of either
        // type passes but one of the two is required.
        typeQuery.add(new TermQuery(new Term("type", "city")), BooleanClause.Occur.SHOULD);
        typeQuery.add(new TermQuery(new Term("type", "salvage_city")), BooleanClause.Occur.SHOULD);
        filterQuery.add(typeQuery, BooleanClause.Occur.MUST);
        if(country != null) {
            // TermQuery text is not analyzed, so the ISO2 code is lowercased here; for example US
            // gives the term us.
            filterQuery.add(new TermQuery(new Term("country", country.getIso2Name().toLowerCase())), BooleanClause.Occur.MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            Query stateQuery = LuceneQueryHelper.buildExactStateQuery(state.getBody(), schemaName);
            filterQuery.add(stateQuery, BooleanClause.Occur.MUST);
        }
        if (null != county && AdminConfigurationHelper.getInstance().isEnable(country, "county")) {
            // County is matched exactly, unlike the fuzzy city name.
            Query countyQuery = buildExactQuery(AddressSchema.STR_INDEXED_COUNTY, county, schemaName);
            filterQuery.add(countyQuery, BooleanClause.Occur.MUST);
        }
        return new FilteredQuery(cityQuery, new QueryWrapperFilter(filterQuery));
    }

    /**
     * Finds streets by fuzzy name, narrowed by whichever admin levels the address carries and the
     * country enables. Locality and city are matched fuzzily, postal code through
     * getQueryMustMatch, and county and state exactly. State also requires
     * StreetRegionConfigHelper to list the country as a sub-region country.
     */
    @Override
    protected Query buildStreetQuery(StdAddress stdAddress, String schemaName) {
        ACCountry country = stdAddress.getCountry();
        Admin locality = stdAddress.getLocality();
        Admin city  = stdAddress.getCity();
        Street street = stdAddress.getStreet();
        PostalCode postalcode = stdAddress.getPostalcode();
        Admin county = stdAddress.getCounty();
        NormalizeName state = stdAddress.getState();
        if(street == null) {
            return null;
        }

        Query streetQuery = LuceneQueryHelper
                .buildFuzzyQueryInMultiLang("street", street.getBody(), searchedLanguage, schemaName);

        BooleanQuery filterQuery = new BooleanQuery();
        if (locality != null && AdminConfigurationHelper.getInstance().isEnable(country, "locality")) {
            Query localityQuery = LuceneQueryHelper
                    .buildFuzzyQueryInMultiLang("locality", locality.getBody(), searchedLanguage, schemaName);
            filterQuery.add(localityQuery, BooleanClause.Occur.MUST);
        }
        if (city != null && AdminConfigurationHelper.getInstance().isEnable(country, "city")) {
            Query streetCityQuery = LuceneQueryHelper
                    .buildFuzzyQueryInMultiLang("city", city.getBody(), searchedLanguage, schemaName);
            filterQuery.add(streetCityQuery, BooleanClause.Occur.MUST);
        }
        if (postalcode != null && AdminConfigurationHelper.getInstance().isEnable(country, "postalcode")) {
            // If building the postal code query throws IOException, the trace is printed and the
            // street query is built without a postal code constraint.
            try {
                Query streetPostalcodeQuery = UnifiedLuceneQueryHelper.getQueryMustMatch(postalcode.getBody(), "postalcode", schemaName);
                filterQuery.add(streetPostalcodeQuery, BooleanClause.Occur.MUST);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (null != county && AdminConfigurationHelper.getInstance().isEnable(country, "county")) {
            Query countyQuery = buildExactQuery(AddressSchema.STR_INDEXED_COUNTY, county, schemaName);
            filterQuery.add(countyQuery, BooleanClause.Occur.MUST);
        }
        // country.getIso2Name() is evaluated last, so it only runs once the state is non-blank and
        // the state level is enabled.
        if (null != state && StringUtils.isNotBlank(state.getBody()) && AdminConfigurationHelper.getInstance().isEnable(country, "state") &&
                StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name())) {
            Query stateQuery = LuceneQueryHelper.buildExactStateQuery(state.getBody(), schemaName);
            filterQuery.add(stateQuery, BooleanClause.Occur.MUST);
        }
        // An empty BooleanQuery matches no documents, so wrapping it as a filter would drop every
        // street; with no constraint, the plain fuzzy query is returned instead.
        if (filterQuery.clauses().isEmpty()) {
            return streetQuery;
        } else {
            return new FilteredQuery(streetQuery, new QueryWrapperFilter(filterQuery));}
    }

    /**
     * Finds city or locality records by exact name. Only SHOULD groups go into zipQuery, so a hit
     * must satisfy at least one of them: an exact city of type city or salvage_city, or an exact
     * locality of type locality. Returns null when neither group was added, for example when there
     * is no city and locality is disabled.
     */
    @Override
    protected Query buildZipQuery(StdAddress stdAddress, String schemaName) {
        Admin city =  stdAddress.getCity();
        Admin locality = stdAddress.getLocality();
        ACCountry country = stdAddress.getCountry();
        NormalizeName state = stdAddress.getState();
        Admin county = stdAddress.getCounty();
        PostalCode postalCode = stdAddress.getPostalcode();
        BooleanQuery zipQuery = new BooleanQuery();
        if (city != null && AdminConfigurationHelper.getInstance().isEnable(country, "city")) {
            BooleanQuery cityQuery = new BooleanQuery();
            cityQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_CITY, city, schemaName), BooleanClause.Occur.MUST);
            BooleanQuery cityTypeQuery = new BooleanQuery();
            cityTypeQuery.add(new TermQuery(new Term("type", "city")), BooleanClause.Occur.SHOULD);
            cityTypeQuery.add(new TermQuery(new Term("type", "salvage_city")), BooleanClause.Occur.SHOULD);
            cityQuery.add(cityTypeQuery, BooleanClause.Occur.MUST);
            zipQuery.add(cityQuery, BooleanClause.Occur.SHOULD);
        }
        if (locality != null && AdminConfigurationHelper.getInstance().isEnable(country, "locality")) {
            BooleanQuery localityQuery = new BooleanQuery();
            localityQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_LOCALITY, locality, schemaName), BooleanClause.Occur.MUST);
            localityQuery.add(new TermQuery(new Term("type", "locality")), BooleanClause.Occur.MUST);
            zipQuery.add(localityQuery, BooleanClause.Occur.SHOULD);
        }
        if (zipQuery.getClauses() == null || zipQuery.getClauses().length < 1 ) {
            return null;
        }
        // Country and state restrict the groups above without affecting their scores.
        BooleanQuery filterQuery = new BooleanQuery();
        if(country != null) {
            filterQuery.add(new TermQuery(new Term("country", country.getIso2Name().toLowerCase())), BooleanClause.Occur.MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            Query stateQuery = LuceneQueryHelper.buildExactStateQuery(state.getBody(), schemaName);
            filterQuery.add(stateQuery, BooleanClause.Occur.MUST);
        }
        return new FilteredQuery(zipQuery, new QueryWrapperFilter(filterQuery));
    }

}
