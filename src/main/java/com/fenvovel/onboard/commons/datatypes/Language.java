/*
 * Enumerates supported languages, each with a display name, a three-letter abbreviation and a
 * conjunction string. It resolves a language either from free text or from a region; getLanguage
 * never returns null.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.address.common.datatype.Region;

import org.apache.commons.lang.StringUtils;

public enum Language {

    ENGLISH("English", "ENG", " and "), SPANISH("Spanish", "SPA", " y "),

    FRENCH("French", "FRE", " et "),

    CHINESE("Chinese", "CHI", " 和 "),

    KOREAN("Korean", "KOR", " 및 "),

    UNKNOWN("Unknown", "UNK", " ");

    private String mixedCaseName;
    private String abbrName;
    /**
     * Word used to join two items in this language, padded with a space on each side; UNKNOWN uses
     * a single space only.
     */
    private String ampersand;

    private Language(String mixedCaseName, String abbrName, String ampersand) {
        this.mixedCaseName = mixedCaseName;
        this.abbrName = abbrName;
        this.ampersand = ampersand;
    }

    public String getMixedCaseName() {
        return mixedCaseName;
    }

    public String getAmpersand() {
        return ampersand;
    }

    public String getAbbrName() {
        return abbrName;
    }

    /**
     * Matches the full English name or the abbreviation, ignoring case, so "spa", "Spanish" and
     * "SPA" all give SPANISH. Null, empty or any other text gives UNKNOWN.
     */
    public static Language getLanguage(String lan) {
        if (StringUtils.isEmpty(lan)) {
            return Language.UNKNOWN;
        }
        if (lan.equalsIgnoreCase("ENGLISH") || lan.equalsIgnoreCase("ENG")) {
            return Language.ENGLISH;
        } else if (lan.equalsIgnoreCase("SPANISH") || lan.equalsIgnoreCase("SPA")) {
            return Language.SPANISH;
        } else if (lan.equalsIgnoreCase("FRENCH") || lan.equalsIgnoreCase("FRE")) {
            return Language.FRENCH;
        } else if (lan.equalsIgnoreCase("CHINESE") || lan.equalsIgnoreCase("CHI")) {
            return Language.CHINESE;
        } else if (lan.equalsIgnoreCase("KOREAN") || lan.equalsIgnoreCase("KOR")) {
            return Language.KOREAN;
        }
        return Language.UNKNOWN;
    }

    /**
     * Get the main language of a region
     */
    public static Language getRegionOfficialLanguage(Region region) {
        // CN maps to Chinese, KR to Korean; every other region falls back to English. A null region
        // throws NullPointerException from the switch.
        switch (region) {
            case CN:
                return Language.CHINESE;
            case KR:
                return Language.KOREAN;
            default:
                return Language.ENGLISH;
        }
    }

}
