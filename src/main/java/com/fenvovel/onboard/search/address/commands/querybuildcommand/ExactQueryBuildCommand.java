/*
 * Builds exact-match Lucene queries for each address level: street, locality, city, county, postal
 * code, and a street search around a point when no admin area is given. Each builder returns null
 * when its level is missing from the standardized address. Otherwise it pairs a scoring query on
 * the main name with a QueryWrapperFilter of MUST clauses for document type, lowercase ISO2
 * country, state and any configuration-enabled admin levels. Because filters only narrow the
 * matches, these admin clauses never affect ranking. Postal codes pass through a normalizer that
 * can return several forms; exact searches use the first form and prefix searches use the last.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand;

import com.fenvovel.lucene.core.schema.AddressSchema;
import static org.apache.lucene.search.BooleanClause.Occur.MUST;
import static org.apache.lucene.search.BooleanClause.Occur.SHOULD;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.query.knowledge.address.zipcode.PostalcodeNormalizer;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;

public class ExactQueryBuildCommand extends AbstractQueryBuildCommand {

    /**
     * Matches the street name only among documents whose "street_geohash" starts with one of the
     * cells around the given point. It returns null for a missing street or a blank original
     * street name. When a street is present, geoCode must be non-null, because its coordinates are
     * read unguarded.
     */
    @Override
    protected Query buildNoAdminQuery(final StdAddress stdAddress,
            final GeoCode geoCode, final float radius, final String language) {
        // The search radius (km) gives the geohash length of the cells around the point.
        final int validDistance = GeohashHelper.getGeohashLengthByDistanceInKM(radius);
        Street street = stdAddress.getStreet();
        if(street == null || StringUtils.isBlank(street.getOriginalName()))
            return null;
        ACCountry country = stdAddress.getCountry();
        
        Query streetQuery = buildStreetExactQuery(AddressSchema.STR_INDEXED_STREET, street, language, country);
        // The set removes repeated cells so that each prefix becomes exactly one SHOULD clause; a
        // match on any one of them lets a document through the filter.
        Set<String> geohashes = new HashSet<String>();
        geohashes.addAll(GeohashHelper.getAdjacentGeohashes(geoCode.getLatitude(), geoCode.getLongitude(), validDistance));
        BooleanQuery bquery = new BooleanQuery();
        for (String geohash : geohashes) {
            PrefixQuery pq = new PrefixQuery(new Term("street_geohash", geohash));
            bquery.add(pq, SHOULD);
        }
        
        return new FilteredQuery(streetQuery, new QueryWrapperFilter(bquery));
    }
    
    /**
     * Scores on the locality name and, where enabled for the country, also requires the city name;
     * the filter then restricts the hits to locality documents in the requested country, state and
     * enabled county.
     */
    @Override
    protected Query buildLocalityQuery(final StdAddress stdAddress, final String language) {
        Admin locality = stdAddress.getLocality();
        Admin city = stdAddress.getCity();
        NormalizeName state = stdAddress.getState();
        ACCountry country = stdAddress.getCountry();
        Admin county = stdAddress.getCounty();
        if (locality == null)
            return null;
        BooleanQuery disQuery = new BooleanQuery();
        disQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_LOCALITY, locality, language), MUST);

        //also require the city when it is enabled for the country
        if (null != city && AdminConfigurationHelper.getInstance().isEnable(country, "city")){
            disQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_CITY, city, language), MUST);
        }

        BooleanQuery query = new BooleanQuery();
        // Type sits in the filter unconditionally, so this filter is never empty and, unlike the
        // city query, no unfiltered return is needed.
        query.add(new TermQuery(new Term("type", "locality")), MUST);
        if (country != null) {
            query.add(new TermQuery(new Term("country", stdAddress.getCountry().getIso2Name().toLowerCase())), MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            query.add(LuceneQueryHelper.buildExactStateQuery(state.getBody(), language), MUST);
        }
        if (null != county && AdminConfigurationHelper.getInstance().isEnable(country, "county")) {

            query.add(buildExactQuery(AddressSchema.STR_INDEXED_COUNTY, county, language), MUST);
        }
        
        return new FilteredQuery(disQuery, new QueryWrapperFilter(query));
    }
    
    /**
     * Builds a SHOULD disjunction, so a document matching any alternative is returned and scored.
     * One alternative is always a city or salvage_city document carrying the city name. At most
     * one more is added: a locality document with that name when the request's locality equals the
     * city, or, when there is no locality, a locality document whose city and locality fields both
     * hold the city name.
     */
    @Override
    protected Query buildCityQuery(final StdAddress stdAddress, final String language) {
        Admin city = stdAddress.getCity();
        NormalizeName state = stdAddress.getState();
        ACCountry country = stdAddress.getCountry();
        Admin county = stdAddress.getCounty();
        if (city == null){
            return null;
        }

        BooleanQuery disQuery = new BooleanQuery();
        BooleanQuery cityTypeQuery = new BooleanQuery();
        BooleanQuery orQuery = new BooleanQuery();
        // Either type value satisfies this inner OR, which is then required next to the name
        // match.
        orQuery.add(new TermQuery(new Term("type", "city")), SHOULD);
        orQuery.add(new TermQuery(new Term("type", "salvage_city")), SHOULD);
        cityTypeQuery.add(orQuery, MUST);
        cityTypeQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_CITY, city, language), MUST);
        disQuery.add(cityTypeQuery, SHOULD);

        Admin locality = stdAddress.getLocality();
        // The names are compared case-sensitively with equals, so city.getOriginalName() must be
        // non-null whenever a locality is present.
        if (locality != null && city.getOriginalName().equals(locality.getOriginalName())) {
            BooleanQuery localityTypeQuery = new BooleanQuery();
            localityTypeQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_LOCALITY, locality, language), MUST);
            localityTypeQuery.add(new TermQuery(new Term("type", "locality")), MUST);
            disQuery.add(localityTypeQuery, SHOULD);
        }

        BooleanQuery localityTypeQuery = new BooleanQuery();
        // This branch and the one above exclude each other, since one needs a locality and this
        // one needs none.
        if (locality == null) {
            localityTypeQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_CITY, city, language), MUST);
            localityTypeQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_LOCALITY, city, language), MUST);
            localityTypeQuery.add(new TermQuery(new Term("type", "locality")), MUST);
            disQuery.add(localityTypeQuery, SHOULD);
        }
        
        BooleanQuery query = new BooleanQuery();
        if (country != null) {
            query.add(new TermQuery(new Term("country", country.getIso2Name().toLowerCase())), MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            query.add(LuceneQueryHelper.buildExactStateQuery(state.getBody(), language), MUST);

        }
        if (null != county && AdminConfigurationHelper.getInstance().isEnable(country, "county")) {
            query.add(buildExactQuery(AddressSchema.STR_INDEXED_COUNTY, county, language), MUST);
        }
        // When no country, state or county is known, the disjunction is returned on its own,
        // because an empty filter would exclude every document.
        if (query.clauses().isEmpty()) {
            return disQuery;
        }
        //add country/state/county requirements to qualify the cityquery
        return new FilteredQuery(disQuery, new QueryWrapperFilter(query));
    }

    /**
     * Scores on the county name and filters for county documents in the requested country and
     * state. County here is not gated by the admin configuration, unlike the other builders that
     * use it.
     */
    @Override
    protected Query buildCountyQuery(final StdAddress stdAddress, final String language) {

        Admin county = stdAddress.getCounty();
        NormalizeName state = stdAddress.getState();
        ACCountry country = stdAddress.getCountry();
        if (null == county ){
            return null;
        }
        Query countyQuery = buildExactQuery(AddressSchema.STR_INDEXED_COUNTY, county, language);
        
        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(new Term("type", "county")), MUST);
        if (country != null) {
            query.add(new TermQuery(new Term("country", country.getIso2Name().toLowerCase())), MUST);
        }
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            query.add(LuceneQueryHelper.buildExactStateQuery(state.getBody(), language), MUST);
        }

        return new FilteredQuery(countyQuery, new QueryWrapperFilter(query));
    }

    /**
     * County, locality and city are read but take no part in this query; only type, country and
     * state filter the postal-code match.
     */
    @Override
    protected Query buildZipQuery(final StdAddress stdAddress, final String language) {
        NormalizeName state = stdAddress.getState();
        ACCountry country = stdAddress.getCountry();
        PostalCode postalcode = stdAddress.getPostalcode();
        Admin county = stdAddress.getCounty();
        Admin locality = stdAddress.getLocality(); 
        Admin city = stdAddress.getCity();
        
        if (null == postalcode){
            return null;
        }
        try {
            Query postQuery = null;
            
            // A non-empty prefix string switches to a PrefixQuery on the last normalized form of
            // the lowercased original code; otherwise the first normalized form must match
            // exactly. For example, if normalization yields [A, B], the prefix search uses B and
            // the exact search uses A.
            if(!StringUtils.isEmpty(postalcode.getPrefixString())){
            	postQuery = new PrefixQuery(new Term("postalcode", normalizeOriginalPostalCode(country, postalcode.getOriginalName().toLowerCase())));
            }else{
                String value = normalizePostalCode(country, postalcode.getOriginalName());
        		postQuery = UnifiedLuceneQueryHelper.getQueryMustMatch(value, "postalcode", language);
            }
            
            BooleanQuery query = new BooleanQuery();

            query.add(new TermQuery(new Term("type", "postalcode")), MUST);
            if (country != null) {
                query.add(new TermQuery(new Term("country", country.getIso2Name().toLowerCase())), MUST);
            }
            
            if (null != state && StringUtils.isNotBlank(state.getBody())) {
                query.add(LuceneQueryHelper.buildExactStateQuery(state.getBody(), language), MUST);
            }
            
            return new FilteredQuery(postQuery, new QueryWrapperFilter(query));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns the first normalized form. The input comes back unchanged when the country is null,
     * the value is null or empty, or the normalizer returns no forms.
     */
    protected String normalizePostalCode(final ACCountry country, final String value) {
        if (country == null || StringUtils.isEmpty(value))
            return value;
        List<String> zipCodeList = PostalcodeNormalizer.getListOfNormalizedPostalCodes(country, value);
        if (CollectionUtils.isNotEmpty(zipCodeList) && zipCodeList.size() > 0) {
            return zipCodeList.get(0);
        }
        return value;
    }
    
    /**
     * Same guards as normalizePostalCode, but it returns the last normalized form, which
     * buildZipQuery uses for prefix matching.
     */
    protected String normalizeOriginalPostalCode(final ACCountry country, final String value) {
        if (country == null || StringUtils.isEmpty(value))
            return value;
        List<String> zipCodeList = PostalcodeNormalizer.getListOfNormalizedPostalCodes(country, value);
        if (CollectionUtils.isNotEmpty(zipCodeList) && zipCodeList.size() > 0) {
            return zipCodeList.get(zipCodeList.size() - 1);
        }
        return value;
    }

    /**
     * Scores on the exact street name and narrows it with every admin level the request carries
     * and the country's configuration enables: locality, city, postal code, county and state. Each
     * present, enabled level adds one MUST clause to the filter.
     */
    @Override
    protected Query buildStreetQuery(final StdAddress stdAddress, final String language) {

        ACCountry country = stdAddress.getCountry();
        Admin locality = stdAddress.getLocality();
        Admin city = stdAddress.getCity();
        Street street = stdAddress.getStreet();
        PostalCode postalcode = stdAddress.getPostalcode();
        Admin county = stdAddress.getCounty();
        NormalizeName state = stdAddress.getState();

        if (null == street){
            return null;
        }
        String realStreetBody = country == null ? null : StdCacheManager.getRegionCache(country, country.getLanguages().get(0)).getRealStreetBody(street);
        Query streetQuery = buildStreetExactQuery(AddressSchema.STR_INDEXED_STREET, street, language, country);

        //add admin requirements like locality/city/postcode/county/state to qualify the street query
        BooleanQuery disQuery = new BooleanQuery();
        // When city and locality share a non-blank original name, a document with that name in
        // either the locality field or the city field passes; otherwise each level is required
        // separately, and only where it is enabled.
        if (null != city && null != locality 
                && StringUtils.isNotBlank(city.getOriginalName()) 
                && city.getOriginalName().equals(locality.getOriginalName())) {
            BooleanQuery subQuery = new BooleanQuery();
            subQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_LOCALITY, locality, language), SHOULD);
            subQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_CITY, city, language), SHOULD);
            disQuery.add(subQuery, MUST);
        } else{
            if (null != locality && AdminConfigurationHelper.getInstance().isEnable(country, "locality")){
                disQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_LOCALITY, locality, language), MUST);
            }
            if (null != city && AdminConfigurationHelper.getInstance().isEnable(country, "city")) {
                disQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_CITY, city, language), MUST);
            }
        }
        // Uses the postal code's standardized body rather than the original used by buildZipQuery;
        // an IOException is printed and only drops this one clause.
        if (null != postalcode && AdminConfigurationHelper.getInstance().isEnable(country, "postalcode")){
            try {
                disQuery.add(UnifiedLuceneQueryHelper.getQueryMustMatch(postalcode.getBody(), "postalcode", language), MUST);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (null != county && AdminConfigurationHelper.getInstance().isEnable(country, "county")){
            disQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_COUNTY, county, language), MUST);
        }
        // State is required only when it is enabled and StreetRegionConfigHelper lists the
        // country's ISO2 code as a sub-region country.
        if(null != state && StringUtils.isNotBlank(state.getBody())
                && AdminConfigurationHelper.getInstance().isEnable(country, "state")
                && StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name())){
            disQuery.add(LuceneQueryHelper.buildExactStateQuery(state.getBody(), language), MUST);
        }
        // With no admin clause at all, the bare street query is returned, because wrapping it in
        // an empty filter would match nothing.
        if(disQuery.clauses().isEmpty()){
            return streetQuery;
        } else{
            return new FilteredQuery(streetQuery, new QueryWrapperFilter(disQuery));
        }
    }
}
