/*
 * Helpers for query strings: one decodes a query with TagQ to tell whether it is tagged, and the
 * other strips leading spaces and punctuation before the real content.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.commons.tag.TagQ;

import org.apache.commons.lang.StringUtils;

public class QueryUtils {
    public static boolean isMultiBoxQuery(String query) {
        if (StringUtils.isEmpty(query)) {
            return false;
        }

        // Null or empty input has already returned false; a decode that yields null is also
        // treated as not multi-box.
        TagQ tagQuery = new TagQ().decode(query);
        if (null == tagQuery) {
            return false;
        }

        return tagQuery.isTaggedQuery();
    }

    /**
     * Removes the leading space and punctuation characters from the query string.
     */
    public static String removeLeadingInvalidChars(String queryString) {
        if (StringUtils.isEmpty(queryString)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean contentOccur = false;
        // Once the first content char is seen, every later char is kept, punctuation included. So
        // " -#Main St." becomes "Main St.", and input made only of spaces and punctuation becomes
        // "".
        for (char ch : queryString.toCharArray()) {
            if (contentOccur) {
                sb.append(ch);
                continue;
            }

            if (Character.isSpaceChar(ch)) {
                //skip all leading space
            } else if (PunctuationUtil.isPunctuationChar(ch)) {
                //skip all leading punctuation
            } else {
                contentOccur = true;
                sb.append(ch);
            }
        }

        return sb.toString();
    }
}
