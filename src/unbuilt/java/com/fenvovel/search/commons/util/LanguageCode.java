/*
 * Builds lookup tables once, at class load, from a resource of language codes and the countries
 * they apply to. It then turns a known form of a language code, optionally qualified by a country
 * or given as a locale, into the matching ISO 639-1, 639-2/T or 639-2/B code. Every key and value
 * is stored upper-case, and each lookup trims and upper-cases its input, so queries ignore case
 * and surrounding whitespace. Country-qualified lookups try a COUNTRY_LANG key first and fall back
 * to the bare language code; a code that matches nothing yields null.
 */
package com.fenvovel.search.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;

public class LanguageCode {
	/**
	 * Each set collects every code seen in one column of the resource and is filled by the static
	 * block alongside the maps.
	 */
	private static Set<String> ISO_639_1 = new HashSet<String>();
	private static Set<String> ISO_639_2_B = new HashSet<String>();
	private static Set<String> ISO_639_2_T = new HashSet<String>();
	private static Set<String> ISO_639_3 = new HashSet<String>();
	/**
	 * Each map translates a language code, or a COUNTRY_LANG key from getUniqueKey, to the code in
	 * the column it is named for. The 639-2 maps always map their own column's code to itself,
	 * while the 639-1 code is stored as a key only through getUniqueKey, so it is a bare key only
	 * for lines without a country list.
	 */
	private static Map<String, String> MAP_ISO_639_2_B = new HashMap<String, String>();
	private static Map<String, String> MAP_ISO_639_2_T = new HashMap<String, String>();
	private static Map<String, String> MAP_ISO_639_1 = new HashMap<String, String>();
	/**
	 * Joins country and language in composite keys, as in AA_XX.
	 */
	private static final String SEPERAOR = "_";
	static {
		// Declared outside the try so the finally block can close it; an IOException from reading
		// is only printed, leaving the tables empty.
		InputStream in = null;
		try {
			in = LanguageCode.class.getClassLoader().getResourceAsStream("search/languageCode.txt");
			List<String> list = IOUtils.readLines(in);
			for (String line : list) {
				if (StringUtils.isEmpty(line) || line.startsWith("#")) {
					continue;
				}
				// Each line is upper-cased and split on the pipe: the part before it holds
				// comma-separated codes, and the optional part after it holds comma-separated
				// countries. For example, XX,XXA,XXB,XXC|AA,BB gives the codes XX, XXA, XXB and
				// XXC for the countries AA and BB.
				String[] rows = StringUtils.upperCase(line).split("\\|");
				String[] countryArr = new String[1];
				String row = "";
				row = rows[0];
				// Only a line with exactly one pipe has a country list; otherwise the loop runs
				// once with an empty country, so getUniqueKey yields the bare 639-1 code.
				if(rows.length ==2) {
					countryArr = StringUtils.upperCase(rows[1]).split(",");
				} else {countryArr[0] = "";}
				for( int i = 0; i< countryArr.length; i++) {
				    String countryStr = countryArr[i];
				    // The codes are re-split for every country, so for the example line the code
				    // entries are written twice with the same values and only the AA_XX and BB_XX
				    // keys differ.
				    String[] languageCodes = StringUtils.upperCase(row).split(",");
	                // Lines with fewer than three codes add nothing, and a key written by a later
	                // line replaces the value stored by an earlier one.
	                if (languageCodes.length >= 3) {
	                    // An empty first code skips every 639-1 entry and the country keys, but
	                    // the 639-2 columns are still recorded.
	                    if (StringUtils.isNotEmpty(languageCodes[0])) {
	                        ISO_639_1.add(languageCodes[0]);
	                        // For the example this maps AA_XX, XXA and XXB to XX in the 639-1 map,
	                        // and AA_XX to XXA in the T map and to XXB in the B map.
	                        MAP_ISO_639_1.put(getUniqueKey(countryStr,languageCodes[0]),languageCodes[0]);
	                        MAP_ISO_639_1.put(languageCodes[1], languageCodes[0]);
	                        MAP_ISO_639_1.put(languageCodes[2], languageCodes[0]);
	                        MAP_ISO_639_2_T.put(getUniqueKey(countryStr , languageCodes[0]), languageCodes[1]);
	                        MAP_ISO_639_2_B.put(getUniqueKey(countryStr , languageCodes[0]), languageCodes[2]);	                        
	                    }
	                    ISO_639_2_T.add(languageCodes[1]);
	                    ISO_639_2_B.add(languageCodes[2]);
	                    // These four entries let either 639-2 code resolve to the other, so XXA
	                    // and XXB both give XXA in the T map and XXB in the B map.
	                    MAP_ISO_639_2_T.put(languageCodes[1], languageCodes[1]);
	                    MAP_ISO_639_2_T.put(languageCodes[2], languageCodes[1]);
	                    MAP_ISO_639_2_B.put(languageCodes[1], languageCodes[2]);
	                    MAP_ISO_639_2_B.put(languageCodes[2], languageCodes[2]);
	                    // A fourth code is recorded as a 639-3 code and becomes one more key in
	                    // all three maps; codes after the fourth are ignored.
	                    if (languageCodes.length > 3) {
	                        ISO_639_3.add(languageCodes[3]);
	                        MAP_ISO_639_1.put(languageCodes[3], languageCodes[0]);	                        
	                        MAP_ISO_639_2_T.put(languageCodes[3], languageCodes[1]);
	                        MAP_ISO_639_2_B.put(languageCodes[3], languageCodes[2]);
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

	/**
	 * Looks up a bare code, so a 639-1 code taken from a line with a country list finds nothing
	 * here unless another line stored it without one.
	 */
	public static String getISO2LanguageCode(String languageCode) {
		return getLanguageCode(languageCode, MAP_ISO_639_1);
	}
	
	/**
	 * Tries the country-specific key first and then the bare code. For country aa and code xx the
	 * first lookup uses AA_XX; a null or blank country makes the first lookup the same as the bare
	 * one.
	 */
	public static String getISO2LanguageCode(String languageCode, String country) {
	    String standardLanguage = getLanguageCode(getUniqueKey(StringUtils.trim(country) , languageCode), MAP_ISO_639_1);
	    if (StringUtils.isEmpty(standardLanguage)) {
	        return getISO2LanguageCode(languageCode);
	    }
        return standardLanguage;
    }

	public static String getISO6392BLanguageCode(String languageCode) {
		return getLanguageCode(languageCode, MAP_ISO_639_2_B);
	}
	
	/**
	 * Uses the same two-step lookup as the 639-1 variant, against the B map.
	 */
	public static String getISO6392BLanguageCode(String languageCode, String country) {
	    String standardLanguage = getLanguageCode(getUniqueKey(StringUtils.trim(country), languageCode), MAP_ISO_639_2_B);
        if (StringUtils.isEmpty(standardLanguage)) {
            return getISO6392BLanguageCode(languageCode);
        }
        return standardLanguage;
    }

	public static String getISO6392TLanguageCode(String languageCode) {
		return getLanguageCode(languageCode, MAP_ISO_639_2_T);
	}
	
	/**
	 * Uses the same two-step lookup as the 639-1 variant, against the T map.
	 */
	public static String getISO6392TLanguageCode(String languageCode, String country) {
	    String standardLanguage = getLanguageCode(getUniqueKey(StringUtils.trim(country), languageCode), MAP_ISO_639_2_T);
        if (StringUtils.isEmpty(standardLanguage)) {
            return getISO6392TLanguageCode(languageCode);
        }
        return standardLanguage;
    }

	/**
	 * Returns null instead of throwing when the code is null or absent; the key is trimmed and
	 * upper-cased first, to match how the tables were stored.
	 */
	private static String getLanguageCode(String lang, Map<String, String> map) {
		String languageCode = null;
		lang = StringUtils.upperCase(StringUtils.trim(lang));
		if (map.containsKey(lang)) {
			languageCode = map.get(lang);
		}
		return languageCode;
	}
	
	
	/**
	 * Parses the locale string into an upper-case language and country, then looks up
	 * COUNTRY_LANGUAGE before the bare language; for xx-aa the key is AA_XX, with XX as the
	 * fallback.
	 */
	public static String getISO2LanguageCodeFromLocale(String locale) {
        String language = getLanguageFromLocale(locale) ;
        String country = getCountryFromLocale(locale);
        String standardLanguage = getISO2LanguageCode(getUniqueKey(country, language));
        if (StringUtils.isEmpty(standardLanguage)) {
            return getISO2LanguageCode(language);
        }
        return standardLanguage;
    }

	/**
	 * A null or empty country returns the language alone, so the lookup falls through to the bare
	 * code; the key is not upper-cased here but in getLanguageCode.
	 */
	private static String getUniqueKey(String country, String language) {
	    if (StringUtils.isEmpty(country)) {
	        return language;
	    }
        return country + SEPERAOR + language;
    }
	

    /**
     * Does the same lookup from a Locale, which must not be null; its language and country are
     * matched after getLanguageCode upper-cases them.
     */
    public static String getISO2LanguageCodeFromLocale(Locale locale) {
        String standardLanguage = getISO2LanguageCode(getUniqueKey(StringUtils.trim(locale.getCountry()), locale.getLanguage()));
        if (StringUtils.isEmpty(standardLanguage)) {
            return getISO2LanguageCode(locale.getLanguage());
        }
        return standardLanguage;
    }

    /**
     * Uses the same parsing and two-step lookup as getISO2LanguageCodeFromLocale(String), here and
     * in the three methods below, each against its own map.
     */
    public static String getISO6392BLanguageCodeFromLocale(String locale) {
        String language = getLanguageFromLocale(locale) ;
        String country = getCountryFromLocale(locale);
        String standardLanguage = getISO6392BLanguageCode(getUniqueKey(country, language));
        if (StringUtils.isEmpty(standardLanguage)) {
            return getISO6392BLanguageCode(language);
        }
        return standardLanguage;
    }

    public static String getISO6392BLanguageCodeFromLocale(Locale locale) {
        String standardLanguage = getISO6392BLanguageCode(getUniqueKey(StringUtils.trim(locale.getCountry()), locale.getLanguage()));
        if (StringUtils.isEmpty(standardLanguage)) {
            return getISO6392BLanguageCode(locale.getLanguage());
        }
        return standardLanguage;
    }

    public static String getISO6392TLanguageCodeFromLocale(String locale) {
        String language = getLanguageFromLocale(locale) ;
        String country = getCountryFromLocale(locale);
        String standardLanguage = getISO6392TLanguageCode(getUniqueKey(country, language));
        if (StringUtils.isEmpty(standardLanguage)) {
            return getISO6392TLanguageCode(language);
        }
        return standardLanguage;
    }

    public static String getISO6392TLanguageCodeFromLocale(Locale locale) {
        String standardLanguage = getISO6392TLanguageCode(getUniqueKey(StringUtils.trim(locale.getCountry()), locale.getLanguage()));
        if (StringUtils.isEmpty(standardLanguage)) {
            return getISO6392TLanguageCode(locale.getLanguage());
        }
        return standardLanguage;
    }
    
    /**
     * Returns the upper-case language of a locale string, or null when LocaleUtils rejects it; a
     * null input is treated as empty.
     */
    private static String getLanguageFromLocale(String localeStr) {
        String language = null;
        // Hyphens become underscores, so xx-aa is parsed like xx_AA.
        localeStr = StringUtils.defaultString(localeStr).replaceAll("\\-", "\\_");
        int index = localeStr.indexOf("_");

        // LocaleUtils needs a lower-case language and an upper-case country, so case is normalised
        // around the first underscore, or the whole string is lower-cased when there is none. A
        // leading underscore (index 0) is left as it is.
        if (index > 0) {
            localeStr = StringUtils.lowerCase(localeStr.substring(0, index)) + StringUtils.upperCase(localeStr.substring(index));
        } else if (index < 0) {
            localeStr = StringUtils.lowerCase(localeStr);
        }

        try {
            Locale locale = LocaleUtils.toLocale(localeStr) ;
            language =  StringUtils.upperCase(StringUtils.trim(locale.getLanguage()));
        } catch( java.lang.IllegalArgumentException e) {
            language = null;
        } 
        
        return language;
    }

    /**
     * Returns the upper-case country of a locale string, or null when it cannot be parsed. Unlike
     * getLanguageFromLocale, a string without an underscore is passed on without lower-casing.
     */
    private static String getCountryFromLocale(String localeStr) {
        String country = null;
        localeStr = StringUtils.defaultString(localeStr).replaceAll("\\-", "\\_");
        int index = localeStr.indexOf("_");

        if (index > 0) {
            localeStr = StringUtils.lowerCase(localeStr.substring(0, index)) + StringUtils.upperCase(localeStr.substring(index));
        }

        try {
            Locale locale = LocaleUtils.toLocale(localeStr) ;
            country =  StringUtils.upperCase(StringUtils.trim(locale.getCountry()));
        } catch( java.lang.IllegalArgumentException e) {
            country = null;
        } 
        return country;
    }
}
