/*
 * Converts a language code given in any ISO 639 form, or taken from a locale string, into its ISO
 * 639-1, 639-2/T or 639-2/B form. A static block reads search/languageCode.txt once and builds
 * lookup maps in which every code of a row points to that row's code in the target standard. The
 * public methods only normalise the input and look it up. Results are upper case, and an unknown
 * code gives null.
 */
package com.fenvovel.onboard.commons.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;

public class LanguageCode {

    private static Set<String> ISO_639_1;

    private static Set<String> ISO_639_2_B;

    private static Set<String> ISO_639_2_T;

    private static Set<String> ISO_639_3;

    private static Map<String, String> MAP_ISO_639_2_B;

    private static Map<String, String> MAP_ISO_639_2_T;

    private static Map<String, String> MAP_ISO_639_1;

    static {
        ISO_639_1 = new HashSet<String>();
        ISO_639_2_B = new HashSet<String>();
        ISO_639_2_T = new HashSet<String>();
        ISO_639_3 = new HashSet<String>();
        MAP_ISO_639_2_B = new HashMap<String, String>();
        MAP_ISO_639_2_T = new HashMap<String, String>();
        MAP_ISO_639_1 = new HashMap<String, String>();

        InputStream in = null;
        try {
            in = LanguageCode.class.getClassLoader().getResourceAsStream("search/"
                    + "languageCode.txt");
            List<String> list = IOUtils.readLines(in);
            for (String str : list) {
                if (!StringUtils.isEmpty(str) && !str.startsWith("#")) {
                    // Each row is upper-cased, then split on commas into 639-1, 639-2/T, 639-2/B
                    // and an optional fourth code; rows with fewer than three fields are skipped.
                    // For a row fr,fra,fre, MAP_ISO_639_1 sends FR, FRA and FRE all to FR, and
                    // MAP_ISO_639_2_T sends all three to FRA.
                    String[] arr = StringUtils.upperCase(str).split(",");
                    if (arr.length >= 3) {
                        ISO_639_1.add(arr[0]);
                        ISO_639_2_T.add(arr[1]);
                        ISO_639_2_B.add(arr[2]);

                        MAP_ISO_639_1.put(arr[0], arr[0]);
                        MAP_ISO_639_1.put(arr[1], arr[0]);
                        MAP_ISO_639_1.put(arr[2], arr[0]);
                        MAP_ISO_639_2_T.put(arr[0], arr[1]);
                        MAP_ISO_639_2_T.put(arr[1], arr[1]);
                        MAP_ISO_639_2_T.put(arr[2], arr[1]);
                        MAP_ISO_639_2_B.put(arr[0], arr[2]);
                        MAP_ISO_639_2_B.put(arr[1], arr[2]);
                        MAP_ISO_639_2_B.put(arr[2], arr[2]);
                        // A fourth code is only added as an extra key into the three maps; no map
                        // has a 639-3 code as its value.
                        if (arr.length > 3) {
                            ISO_639_3.add(arr[3]);
                            MAP_ISO_639_1.put(arr[3], arr[0]);
                            MAP_ISO_639_2_T.put(arr[3], arr[1]);
                            MAP_ISO_639_2_B.put(arr[3], arr[2]);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
    
    public static String getISO2LanguageCode(String lan) {
    	return getLanguageCode(lan, MAP_ISO_639_1);
    }

    public static String getISO6392BLanguageCode(String lan) {
    	return getLanguageCode(lan, MAP_ISO_639_2_B);
    }

    public static String getISO6392TLanguageCode(String lan) {
    	return getLanguageCode(lan, MAP_ISO_639_2_T);
    }
    
    private static  String getLanguageCode(String in, Map<String, String> map) {
    	String out = null;
        // Trimming and upper-casing make lookups ignore spacing and case. A null input stays null
        // and gives a null result, as does any code not in the file.
        String lan = StringUtils.upperCase(StringUtils.trim(in));
        if (map.containsKey(lan)) {
            out = map.get(lan);
        }
        return out;
    }
    
    public static String getISO2LanguageCodeFromLocale(final String locale) {
    	return LanguageCode.getISO2LanguageCode(getLanguageFromLocale(locale));
    }

    public static String getISO6392BLanguageCodeFromLocale(final String locale) {
    	return LanguageCode.getISO6392BLanguageCode(getLanguageFromLocale(locale));
    }

    public static String getISO6392TLanguageCodeFromLocale(final String locale) {
    	return LanguageCode.getISO6392TLanguageCode(getLanguageFromLocale(locale));
    }

    private static String getLanguageFromLocale(final String locale) {
    	// Hyphens become underscores, and when a separator follows a non-empty prefix, the prefix
    	// is lower-cased and the rest upper-cased to fit LocaleUtils.toLocale, so "EN-us" becomes
    	// "en_US" and yields EN. Text with no separator is passed on unchanged, and any string
    	// toLocale rejects gives null.
    	String ret  = StringUtils.defaultString(locale).replaceAll("\\-", "\\_");
        int uIndex = ret.indexOf("_");
        if (uIndex > 0) {
        	ret = StringUtils.lowerCase(ret.substring(0, uIndex)) + StringUtils.upperCase(ret.substring(uIndex));
        }
        try {
            return StringUtils.upperCase(StringUtils.trim(LocaleUtils.toLocale(ret).getLanguage()));
		} catch (IllegalArgumentException e) {
			return null;
		}
    }


}
