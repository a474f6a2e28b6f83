/*
 * Produces a country's index term by running its lowercase ISO2 name through the query analyzer
 * picked by postfix. If analysis fails or yields nothing, it falls back to the raw lowercase name.
 */
package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.unifiedsearch.common.TokenUtility;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.index.Term;

public class CountryTermBuilder extends TermBuilder {
    public static Term buildTerm(AddressSchema countryFieldName, ACCountry acCountry, String postfix) {

        try {
        	// Locale.ROOT keeps lowercasing independent of the default locale, so "IT" becomes
        	// "it" even under a Turkish locale.
        	List<String> processedCountries = TokenUtility.getTokens(countryFieldName.getField(), acCountry.getIso2Name().toLowerCase(Locale.ROOT), UnifiedAnalyzerHelper.getQueryAnalyzer(postfix));
        	// Only the first analyzed token becomes the term, and any further tokens are dropped.
        	if (processedCountries.size() > 0){
        		return new Term(countryFieldName.getField(),processedCountries.get(0));
        	}
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Term(countryFieldName.getField(),acCountry.getIso2Name().toLowerCase(Locale.ROOT));
    }

}
