/*
 * Static string helpers used on raw queries and parsed query terms.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.queryparser;

import com.fenvovel.query.knowledge.cqu.UnifiedSearchTerm;

import java.util.List;

public class QueryParserHelper {
    public static boolean isLastTokenFinished(String query) {
        // Only a trailing space counts, so a query ending in a tab gives false, an empty query
        // gives false, and null throws.
        return query.endsWith(" ");
    }

    public static String getCombinedQuery(List<UnifiedSearchTerm> junkList, int star, int end) {
        StringBuffer sb = new StringBuffer();
        // Joins terms from index star inclusive to end exclusive with single spaces; for terms a,
        // b, c with star 0 and end 2 the result is "a b".
        for (int i = star; i < end; i++) {
            sb.append(junkList.get(i).getTerm()).append(" ");
        }
        return sb.toString().trim();
    }
}
