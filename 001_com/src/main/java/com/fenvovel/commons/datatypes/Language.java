package com.fenvovel.commons.datatypes;

import com.fenvovel.address.common.datatype.Region;

import org.apache.commons.lang.StringUtils;

/**
 * Languages known to the common analyzers (number words, connectors between names).
 */
public enum Language {

    ENGLISH("English", "ENG", " and "), SPANISH("Spanish", "SPA", " y "),

    FRENCH("French", "FRE", " et "),

    CHINESE("Chinese", "CHI", " 和 "),

    KOREAN("Korean", "KOR", " 및 "),

    UNKNOWN("Unknown", "UNK", " ");

    private String mixedCaseName;
    private String abbrName;
    /**
     * Connector word placed between two names, already padded with spaces on both sides. UNKNOWN
     * uses a single space.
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
     * Matches the full English name or the three-letter abbreviation, ignoring case. Null, empty
     * or unrecognised text gives UNKNOWN, never null.
     */
    public static Language getLanguage(String lan) {
        if (StringUtils.isEmpty(lan)) {
            return Language.UNKNOWN;
        }
        for (Language language : values()) {
            if (language != UNKNOWN
                    && (lan.equalsIgnoreCase(language.name()) || lan.equalsIgnoreCase(language.abbrName))) {
                return language;
            }
        }
        return Language.UNKNOWN;
    }

    /**
     * Get the main language of a region: CN gives Chinese, KR Korean, every other region English.
     */
    public static Language getRegionOfficialLanguage(Region region) {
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
