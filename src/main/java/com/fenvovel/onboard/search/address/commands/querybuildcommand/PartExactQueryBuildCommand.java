/*
 * Builds a street query in which the street and every admin constraint are matched exactly rather
 * than fuzzily. An admin level joins the filter only when it is present, enabled for the country
 * by AdminConfigurationHelper, and not marked ignored by GeocodingConfigHelper. State also needs
 * StreetRegionConfigHelper to list the country as a sub-region country. All constraints are MUST
 * clauses in one filter that does not score, wrapped around the street query.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public class PartExactQueryBuildCommand extends AbstractQueryBuildCommand {
    /**
     * Returns null for a missing street, the street query alone when no constraint applies, and
     * the filtered query otherwise.
     */
    @Override
    protected Query buildStreetQuery(StdAddress stdAddress, String schemaName) {

        ACCountry country = stdAddress.getCountry();
        Admin locality = stdAddress.getLocality();
        Admin city = stdAddress.getCity();
        Street street = stdAddress.getStreet();
        PostalCode postalcode = stdAddress.getPostalcode();
        Admin county = stdAddress.getCounty();
        NormalizeName state = stdAddress.getState();
        // Runs before the street null check, so the address needs a non-null country with at least
        // one language even when it has no street.
        ACLanguage lang = country.getLanguages().get(0);
        RegionStdCache regionStdCache = StdCacheManager.getRegionCache(country, lang);
        String originalNew = regionStdCache.getRealStreetBody(street);
        if (street == null) {
            return null;
        }
        Query streetQuery = buildStreetExactQuery(AddressSchema.STR_INDEXED_STREET, street, schemaName, country);

        BooleanQuery filterQuery = new BooleanQuery();
        if (locality != null && AdminConfigurationHelper.getInstance().isEnable(country, "locality") && !GeocodingConfigHelper.isIgnore(country,"locality")) {
            Query localityQuery = buildExactQuery(AddressSchema.STR_INDEXED_LOCALITY, locality, schemaName);
            filterQuery.add(localityQuery, BooleanClause.Occur.MUST);
        }
        if (city != null && AdminConfigurationHelper.getInstance().isEnable(country, "city") && !GeocodingConfigHelper.isIgnore(country,"city") ) {

            Query cityQuery = buildExactQuery(AddressSchema.STR_INDEXED_CITY, city, schemaName);
            filterQuery.add(cityQuery, BooleanClause.Occur.MUST);
        }
        // Postal code goes through getQueryMustMatch rather than buildExactQuery. On IOException
        // the trace is printed and the clause is left out, so the resulting query is looser.
        if (postalcode != null && AdminConfigurationHelper.getInstance().isEnable(country, "postalcode") && !GeocodingConfigHelper.isIgnore(country,"postalcode")) {
            try {
                Query postalcodeQuery = UnifiedLuceneQueryHelper.getQueryMustMatch(postalcode.getBody(), "postalcode", schemaName);
                filterQuery.add(postalcodeQuery, BooleanClause.Occur.MUST);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (null != county && AdminConfigurationHelper.getInstance().isEnable(country, "county") && !GeocodingConfigHelper.isIgnore(country,"county")) {
            Query countyQuery = buildExactQuery(AddressSchema.STR_INDEXED_COUNTY, county, schemaName);
            filterQuery.add(countyQuery, BooleanClause.Occur.MUST);
        }
        // country.getIso2Name() is reached only after the state and enable checks pass.
        if (null != state && StringUtils.isNotBlank(state.getBody()) && AdminConfigurationHelper.getInstance().isEnable(country, "state")
                && StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name()) && !GeocodingConfigHelper.isIgnore(country,"state") ) {
            Query stateQuery = LuceneQueryHelper.buildExactStateQuery(state.getBody(), schemaName);
            filterQuery.add(stateQuery, BooleanClause.Occur.MUST);
        }

        // Needed because an empty BooleanQuery matches nothing, so an empty filter would hide
        // every street.
        if (filterQuery.clauses().isEmpty()) {
            return streetQuery;
        } else {
            return new FilteredQuery(streetQuery, new QueryWrapperFilter(filterQuery));
        }
    }
}
