/*
 * Builds Lucene queries that match address names by prefix, with each search text expanded over
 * the searched languages by LuceneQueryHelper. Each of the three overrides reads the standardized
 * address and builds a scoring query on one name field. It then wraps that query in a
 * FilteredQuery whose filter only narrows the hits: a geohash area for streets with no admin data,
 * the city type and parent admins for cities, and the admin levels the country has enabled for
 * streets. A method returns null when the field it searches is absent, so callers must handle a
 * missing query. searchedLanguage and geohashFieldName come from the base class.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand;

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

/**
 * Prefix query build command impl on std object level
 * 
 */
public class PrefixQueryBuildCommand extends AbstractQueryBuildCommand {

    /**
     * No admin streets build query
     * 
     * @param address
     * @param geoCode
     * @param geohashLevel
     * @param schemaName
     * @return
     */
    @Override
    protected Query buildNoAdminQuery(StdAddress address, GeoCode geoCode, float radius, String schemaName) {
        // The search radius (km) gives the geohash length of the cells around the point.
        int geohashLevel = GeohashHelper.getGeohashLengthByDistanceInKM(radius);
        // A missing or blank street body leaves nothing to prefix-match, so no query is built.
        if (address.getStreet() == null || StringUtils.isBlank(address.getStreet().getBody())) {
            return null;
        }
        Street street = address.getStreet();
        Query streetBodyQuery = null;
        streetBodyQuery = LuceneQueryHelper.buildPrefixQueryInMultiLang("street", street.getBody(),
                searchedLanguage, schemaName);

        Query finalQuery = null;

        // add geohash filter
        Set<String> geohashStrs = new HashSet<String>();
        // The set holds each cell from getAdjacentGeohashes only once, so no prefix clause is
        // repeated.
        geohashStrs.addAll(GeohashHelper.getAdjacentGeohashes(geoCode.getLatitude(), geoCode.getLongitude(), geohashLevel));

        BooleanQuery geohashQuery = new BooleanQuery();
        // Every clause is SHOULD, so a document passes the filter when its geohash starts with any
        // one of the collected cells; a longer geohash length gives longer prefixes and a smaller
        // area.
        for (String geohash : geohashStrs) {
            geohashQuery.add(new PrefixQuery(new Term(geohashFieldName.getField(), geohash)), BooleanClause.Occur.SHOULD);
        }

        // The filter wrapper restricts hits to the geohash area without adding to the score, which
        // comes from the street prefix match alone.
        finalQuery = new FilteredQuery(streetBodyQuery, new QueryWrapperFilter(geohashQuery));

        return finalQuery;
    }

    /**
     * Prefix query build impl for city level
     * 
     * @param address
     * @param schemaName
     * @return
     */
    @Override
    protected Query buildCityQuery(StdAddress address, String schemaName) {
        Admin city = address.getCity();
        ACCountry country = address.getCountry();
        NormalizeName state = address.getState();
        Admin county = address.getCounty();

        // Without a city there is no text to search, so the city query is skipped.
        if (city == null) {
            return null;
        }

        Query finalQuery = null;
        Query cityQuery = null;
        cityQuery = LuceneQueryHelper.buildPrefixQueryInMultiLang("city", city.getBody(),
                searchedLanguage, schemaName);

        BooleanQuery cityFilterQuery = new BooleanQuery();

        // add city type filter;
        try {
            // Either type value satisfies the inner SHOULD pair, and adding the pair as MUST makes
            // at least one of them required.
            BooleanQuery cityTypeQuery = new BooleanQuery();
            Query cityExactQuery = LuceneQueryHelper.createExactQuery("city", "type");
            Query salvageCityExactQuery = LuceneQueryHelper.createExactQuery("salvage_city", "type");
            cityTypeQuery.add(cityExactQuery, BooleanClause.Occur.SHOULD);
            cityTypeQuery.add(salvageCityExactQuery, BooleanClause.Occur.SHOULD);
            cityFilterQuery.add(cityTypeQuery, BooleanClause.Occur.MUST);
        } catch (IOException e) {
            // If creating an exact query throws IOException, the type clause is left out and the
            // filter keeps only the other clauses.
            e.printStackTrace();
        }

        // add country filter;
        if (country != null) {
            // Country is matched on its ISO two-letter name as a single untokenized term.
            cityFilterQuery.add(new TermQuery(new Term("country", country.getIso2Name())), BooleanClause.Occur.MUST);
        }

        // add state filter
        if (null != state && StringUtils.isNotBlank(state.getBody())) {
            cityFilterQuery.add(LuceneQueryHelper.buildExactStateQuery(state.getBody(), schemaName), BooleanClause.Occur.MUST);
        }

        // add county filter;
        if (null != county && AdminConfigurationHelper.getInstance().isEnable(country, "county")) {
            // County is added only when configuration enables that level for the country, and its
            // body is used as one exact term, not as a prefix.
            cityFilterQuery.add(new TermQuery(new Term("county", county.getBody())), BooleanClause.Occur.MUST);
        }

        // All filter clauses are MUST, so a city hit must meet every restriction that was added,
        // while ranking still comes only from the city prefix query.
        finalQuery = new FilteredQuery(cityQuery, new QueryWrapperFilter(cityFilterQuery));

        return finalQuery;
    }

    /**
     * Street query build impl
     * 
     * @param address
     * @param schemaName
     * @return
     */
    @Override
    protected Query buildStreetQuery(StdAddress address, String schemaName) {
        ACCountry country = address.getCountry();
        Admin locality = address.getLocality();
        Admin city = address.getCity();
        Street street = address.getStreet();
        PostalCode postalcode = address.getPostalcode();
        Admin county = address.getCounty();
        NormalizeName state = address.getState();

        // The street text is taken from the region cache keyed by the country and the first
        // language in its list, and this value is what gets searched.
        String realStreetBody = StdCacheManager.getRegionCache(country, country.getLanguages().get(0))
                .getRealStreetBody(street);
        if (street == null) {
            return null;
        }

        Query finalQuery = null;

        // The prefix query runs on that cache-derived body, not on the raw street body.
        Query streetQuery = LuceneQueryHelper.buildPrefixQueryInMultiLang("street", realStreetBody,
                searchedLanguage, schemaName);

        BooleanQuery filterQuery = new BooleanQuery();
        // Locality, city and county are each prefix-matched and required, but only when present
        // and enabled in configuration for this country.
        if (locality != null && AdminConfigurationHelper.getInstance().isEnable(country, "locality")) {
            filterQuery.add(LuceneQueryHelper.buildPrefixQueryInMultiLang("locality",
                    locality.getBody(), searchedLanguage, schemaName), BooleanClause.Occur.MUST);
        }

        if (city != null && AdminConfigurationHelper.getInstance().isEnable(country, "city")) {
            filterQuery.add(LuceneQueryHelper.buildPrefixQueryInMultiLang("city", city.getBody(),
                    searchedLanguage, schemaName), BooleanClause.Occur.MUST);
        }

        if (null != county && AdminConfigurationHelper.getInstance().isEnable(country, "county")) {
            filterQuery.add(LuceneQueryHelper.buildPrefixQueryInMultiLang("county",
                    county.getBody(), searchedLanguage, schemaName), BooleanClause.Occur.MUST);
        }

        if (postalcode != null && AdminConfigurationHelper.getInstance().isEnable(country, "postalcode")) {
            try {
                // The postal code goes through the must-match helper; on IOException the postal
                // clause is skipped and the other filters still apply.
                Query postlcodeQuery = UnifiedLuceneQueryHelper.getQueryMustMatch(postalcode.getBody(),
                        "postalcode", schemaName);
                filterQuery.add(postlcodeQuery, BooleanClause.Occur.MUST);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // State filtering needs three conditions: a non-blank state body, the state level enabled
        // for the country, and the country accepted by
        // StreetRegionConfigHelper.isCountrySubRegion.
        if (null != state && StringUtils.isNotBlank(state.getBody())
                && AdminConfigurationHelper.getInstance().isEnable(country, "state")
                && StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name())) {
            filterQuery.add(LuceneQueryHelper.buildExactStateQuery(state.getBody(), schemaName), BooleanClause.Occur.MUST);
        }

        // A BooleanQuery with no clauses matches no documents in Lucene, so when no filter was
        // added the street query is returned unwrapped instead of being filtered by an empty
        // filter.
        if (filterQuery.clauses().isEmpty()) {
            finalQuery = streetQuery;
        } else {
            finalQuery = new FilteredQuery(streetQuery, new QueryWrapperFilter(filterQuery));
        }

        return finalQuery;
    }

}
