/*
 * Normalizes a query by turning punctuation into spaces, lowercasing, and collapsing whitespace.
 */
package com.fenvovel.onebox.parser.utils;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class QueryNormalizer {

    private QueryNormalizer() {
        throw new IllegalStateException("Utility class");
    }

    public static String normalize(String query) {
        if (StringUtils.isEmpty(query)) {
            return query;
        }
        // Inside the brackets "*-." is a range from '*' to '.', so '+' also becomes a space; "St.
        // Mary's (Café)" becomes "st mary s café".
        return query.replaceAll("[(),\\|\"*-.'/]", " ").toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /**
     * Removes all whitespace from the normalized text, so "st mary s café" becomes "stmaryscafé";
     * null and empty input come back unchanged.
     */
    public static String normalizeAndPack(String query) {
        return StringUtils.deleteWhitespace(normalize(query));
    }

}
