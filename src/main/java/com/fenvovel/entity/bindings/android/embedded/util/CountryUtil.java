/*
 * Normalizes a country code to ISO 3166 alpha-2, accepting either an alpha-2 or an alpha-3 code,
 * through a map built from the JDK's country list.
 */
package com.fenvovel.entity.bindings.android.embedded.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * common country util.
 *
 */
public class CountryUtil {

    private static Map<String, String> COUNTRY_CODE_3_TO_2_MAP = new HashMap<String, String>();
    static {
        String[] countries = Locale.getISOCountries();
        for (String country : countries) {
            Locale locale = new Locale("", country);
            COUNTRY_CODE_3_TO_2_MAP.put(StringUtils.upperCase(locale.getISO3Country()),
                    StringUtils.upperCase(locale.getCountry()));
        }
    }

    private static boolean isISO2CountryCode(String country) {
        // containsValue scans every entry, so each check is linear in the number of countries.
        return COUNTRY_CODE_3_TO_2_MAP.containsValue(StringUtils.upperCase(country));
    }

    /**
     * Case-insensitive: "deu" becomes "DEU", is not an alpha-2 value and maps to "DE"; null or an
     * unknown code returns null.
     */
    public static String getISO2CountryCode(String country) {
        country = StringUtils.upperCase(country);
        if (isISO2CountryCode(country)) {
            return country;
        }
        return COUNTRY_CODE_3_TO_2_MAP.get(country);
    }
}
