/*
 * Builds a country term from the lowercased ISO2 name, analyzed by the query analyzer for the
 * query string.
 */
package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.unifiedsearch.common.TokenUtility;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.Term;

/**
 * Build term for country name. e.g. "USA || United States"
 */
public class CountryTermBuilder extends TermBuilder {
    public static Term buildTerm(AddressSchema field, ACCountry country, String queryString){
        try {
            List<String> fieldTokens = TokenUtility.getTokens(field.getField(), country.getIso2Name().toLowerCase(),
                    UnifiedAnalyzerHelper.getQueryAnalyzer(queryString));
            // Only the first token is used. When there are no tokens or analysis throws
            // IOException, the term falls back to the lowercased ISO2 name itself, so null is
            // never returned.
            if (fieldTokens.size() > 0)
                return new Term(field.getField(), fieldTokens.get(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Term(field.getField(), country.getIso2Name().toLowerCase());
    }
}
