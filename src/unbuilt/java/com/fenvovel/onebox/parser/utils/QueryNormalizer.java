/*
 * Normalizes queries: listed punctuation becomes spaces, text is lowercased and whitespace
 * collapsed, so "Smith-Jones (LLC)" gives "smith jones llc", and normalizeAndPack gives
 * "smithjonesllc".
 */
package com.fenvovel.onebox.parser.utils;

import org.apache.commons.lang.StringUtils;

public class QueryNormalizer {
	public static String normalize(String query) {
        if (StringUtils.isEmpty(query)) {
            return query;
        }
        
        return query.replaceAll("[(),\\|\"*-.'/]", " ")
  		          .toLowerCase()
                .replaceAll("\\s+", " ").trim();
	}
    
    public static String normalizeAndPack(String query) {
        return StringUtils.deleteWhitespace(normalize(query));
    }
}
