/*
 * Strips the last '-' or '_' part from a lowercased locale string, so "en-US" gives "en".
 */
package com.fenvovel.onboard.search.places.category;

import java.util.Locale;

/**
 * Common localization utilis
 * 
 */
public class LocaleUtil {

    /**
     * Extracts the language from a local string
     */
    public static String getLanguage(String locale) {
        if (locale == null) {
            return locale;
        }

        locale = locale.toLowerCase(Locale.ROOT);
        int idx = locale.lastIndexOf("-");
        if (idx < 0) {
            idx = locale.lastIndexOf("_");
        }
        // A separator at index 0 is not cut, so "-x" comes back whole.
        if (idx > 0) {
            return locale.substring(0, idx);
        }

        return locale;

    }
}
