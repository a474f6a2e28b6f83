// Stand-in for com.byledge.util.StringUtil, a third-party string helper that no registry serves.
package com.byledge.util;

import java.util.ArrayList;
import java.util.List;

/** String helpers. */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Splits text at every occurrence of the delimiter string (not a regular expression),
     * keeping empty parts; null text gives an empty array, and an empty delimiter the whole text.
     */
    public static String[] split(String text, String delimiter) {
        if (text == null) {
            return new String[0];
        }
        if (delimiter == null || delimiter.isEmpty()) {
            return new String[] {text};
        }
        List<String> parts = new ArrayList<>();
        int from = 0;
        int at;
        while ((at = text.indexOf(delimiter, from)) >= 0) {
            parts.add(text.substring(from, at));
            from = at + delimiter.length();
        }
        parts.add(text.substring(from));
        return parts.toArray(new String[parts.size()]);
    }

    /** Splits text at every occurrence of the delimiter character, keeping empty parts. */
    public static String[] split(String text, char delimiter) {
        return split(text, String.valueOf(delimiter));
    }
}
