/*
 * Makes a single Lucene term from an ID string by running it through the query analyzer for the
 * query string.
 */
package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.unifiedsearch.common.TokenUtility;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.Term;

/**
 * Build term from ID. e.g. "1 2"
 */
public class IDTermBuilder extends TermBuilder {
    public static Term buildTerms(AddressSchema idField, final String ids, String queryString) {
        try {
            List<String> fieldTokens = TokenUtility.getTokens(idField.getField(), ids,
                    UnifiedAnalyzerHelper.getQueryAnalyzer(queryString));
            // Only the first token is kept, so any further tokens the analyzer produces from the
            // string are dropped. Null is returned when there are none or on IOException.
            if (fieldTokens.size() <= 0)
                return null;
            return new Term(idField.getField(), fieldTokens.get(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
