/*
 * Builds the street query for the fuzzy strategy: the street text from the region cache is matched
 * both fuzzily and by prefix across the searched languages, and either match is enough. Locality,
 * city, postal code and state, when present and enabled for the country, become required filter
 * clauses that narrow hits without scoring. Locality and city use exact matching on their indexed
 * fields here, and no county clause is built. The method returns null when the address has no
 * street.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

/**
 * Street fuzzy query build command impl on std object level
 * 
 */
public class StreetFuzzyQueryBuildCommand extends AbstractQueryBuildCommand {

    /**
     * Street query build impl, fuzzy or prefix match on the street body
     * 
     * @param address
     * @param schemaName
     * @return
     */
    @Override
    protected Query buildStreetQuery(StdAddress address, String schemaName) {
        Admin locality = address.getLocality();
        Admin city = address.getCity();
        Street street = address.getStreet();
        PostalCode postalcode = address.getPostalcode();
        ACCountry country = address.getCountry();
        NormalizeName state = address.getState();

        String realStreetBody = StdCacheManager.getRegionCache(country, country.getLanguages().get(0))
                .getRealStreetBody(street);
        if (street == null) {
            return null;
        }

        // Both clauses are SHOULD, so a document qualifies through the fuzzy match, the prefix
        // match or both; a document matching both scores higher because BooleanQuery adds the
        // clause scores.
        BooleanQuery streetQuery = new BooleanQuery();
        Query fuzzyStreetQuery = LuceneQueryHelper.buildFuzzyQueryInMultiLang("street",
                realStreetBody, searchedLanguage, schemaName);
        Query prefixStreetQuery = LuceneQueryHelper.buildPrefixQueryInMultiLang("street",
                realStreetBody, searchedLanguage, schemaName);
        streetQuery.add(fuzzyStreetQuery, BooleanClause.Occur.SHOULD);
        streetQuery.add(prefixStreetQuery, BooleanClause.Occur.SHOULD);

        Query finalQuery = null;

        BooleanQuery filterQuery = new BooleanQuery();
        if (locality != null && AdminConfigurationHelper.getInstance().isEnable(country, "locality")) {
            // buildExactQuery, from the base class, matches the locality exactly on its indexed
            // field rather than by prefix, and city is handled the same way below.
            filterQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_LOCALITY, locality, schemaName), BooleanClause.Occur.MUST);
        }

        if (city != null && AdminConfigurationHelper.getInstance().isEnable(country, "city")) {
            filterQuery.add(buildExactQuery(AddressSchema.STR_INDEXED_CITY, city, schemaName), BooleanClause.Occur.MUST);
        }

        if (postalcode != null && AdminConfigurationHelper.getInstance().isEnable(country, "postalcode")) {
            // On IOException the postal code clause is dropped and the search goes on with the
            // remaining filters.
            try {
                Query postlcodeQuery = UnifiedLuceneQueryHelper.getQueryMustMatch(postalcode.getBody(),
                        "postalcode", schemaName);
                filterQuery.add(postlcodeQuery, BooleanClause.Occur.MUST);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // State counts only when its body is non-blank, the level is enabled for the country and
        // the country passes the sub-region check.
        if (null != state && StringUtils.isNotBlank(state.getBody())
                && AdminConfigurationHelper.getInstance().isEnable(country, "state")
                && StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name())) {
            filterQuery.add(LuceneQueryHelper.buildExactStateQuery(state.getBody(), schemaName), BooleanClause.Occur.MUST);
        }

        // Wrapping in an empty filter would match nothing, so the combined street query stands
        // alone when no filter clause was added.
        if (filterQuery.clauses().isEmpty()) {
            finalQuery = streetQuery;
        } else {
            finalQuery = new FilteredQuery(streetQuery, new QueryWrapperFilter(filterQuery));
        }

        return finalQuery;
    }

}
