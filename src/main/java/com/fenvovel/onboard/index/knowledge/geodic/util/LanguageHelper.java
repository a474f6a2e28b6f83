/*
 * Answers two questions about three-letter language codes. isOfficialLanguage combines a fixed
 * English rule, a per-country lookup in OfficialLanguageUtil and the EU transliteration set.
 * isValidLanguage checks a code against a per-region set built once, in the static initializer,
 * from the public arrays. Regions other than EU, NA, TR and ANZ get no set and so accept no
 * language.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.OfficialLanguageUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LanguageHelper {

    /**
     * Filled only by the static block; each set is copied from its array at class load, so later
     * changes to an array do not reach it.
     */
    private static Map<Region, Set<String>> languagesByRegion = new HashMap<Region, Set<String>>();

    /**
     * The last eight codes here are the same ones put into EU_TN_LANG_SET.
     */
    public static String[] EU_LANG_ARRAY = {"alb", "bel", "bos", "box", "bul",
            "cat", "cze", "dan", "dut", "eng", "est", "fin", "fre", "ger",
            "gle", "gre", "hun", "ice", "ita", "lav", "lit", "mac", "max",
            "mlt", "mne", "mol", "nor", "pol", "por", "rum", "rus", "scr",
            "slo", "slv", "spa", "srb", "swe", "tur", "ukr", "wel", "bex",
            "bux", "grx", "mox", "rux", "scx", "slx", "ukx"};

    public static String[] NA_LANG_ARRAY = {"eng", "fre", "spa"};

    public static String[] ANZ_LANG_ARRAY = {"eng"};

    public static String[] TR_LANG_ARRAY = {"eng", "tur", "rus"};

    /**
     * Codes in this set count as official for any country in isOfficialLanguage; the lookup is
     * case-sensitive, so only the lower-case codes added below match.
     */
    public static Set<String> EU_TN_LANG_SET = new HashSet<String>();

    static {
        Set<String> euLangSet = new HashSet<String>();
        euLangSet.addAll(Arrays.asList(EU_LANG_ARRAY));
        languagesByRegion.put(Region.EU, euLangSet);

        EU_TN_LANG_SET.add("bex");
        EU_TN_LANG_SET.add("bux");
        EU_TN_LANG_SET.add("grx");
        EU_TN_LANG_SET.add("mox");
        EU_TN_LANG_SET.add("rux");
        EU_TN_LANG_SET.add("scx");
        EU_TN_LANG_SET.add("slx");
        EU_TN_LANG_SET.add("ukx");

        Set<String> naLangSet = new HashSet<String>();
        naLangSet.addAll(Arrays.asList(NA_LANG_ARRAY));
        languagesByRegion.put(Region.NA, naLangSet);

        Set<String> trLangSet = new HashSet<String>();
        trLangSet.addAll(Arrays.asList(TR_LANG_ARRAY));
        languagesByRegion.put(Region.TR, trLangSet);

        Set<String> anzLangSet = new HashSet<String>();
        anzLangSet.addAll(Arrays.asList(ANZ_LANG_ARRAY));
        languagesByRegion.put(Region.ANZ, anzLangSet);
    }

    /**
     * English is always official; otherwise the language is looked up (upper-cased)
     * among the country's official languages or the EU transliteration set.
     */
    public static boolean isOfficialLanguage(String language, String country) {
        if (StringUtils.isEmpty(language) || StringUtils.isEmpty(country)) {
            return false;
        }
        if (language.equalsIgnoreCase("eng")) {
            return true;
        }
        // Both arguments are upper-cased with Locale.ROOT before the lookup, so the caller's case
        // does not matter here, unlike the EU_TN_LANG_SET check below, which compares the code as
        // given.
        if (OfficialLanguageUtil.getOfficialLanguages(
                country.toUpperCase(Locale.ROOT)).contains(
                language.toUpperCase(Locale.ROOT))) {
            return true;
        }

        // Example: "bex" passes here for any country, but "BEX" passes only if the country's
        // official list holds it.
        if (EU_TN_LANG_SET.contains(language)) {
            return true;
        }

        return false;
    }

    /**
     * Checks the lower-cased language against the languages known for the region.
     */
    public static boolean isValidLanguage(String language, Region region) {
        if (StringUtils.isEmpty(language) || null == region) {
            return false;
        }

        // Example: ("ENG", Region.NA) is lower-cased to "eng" and returns true; a region with no
        // set returns false.
        Set<String> languages = languagesByRegion.get(region);
        if (null == languages) {
            return false;
        }

        return languages.contains(language.toLowerCase(Locale.ROOT));
    }
}
