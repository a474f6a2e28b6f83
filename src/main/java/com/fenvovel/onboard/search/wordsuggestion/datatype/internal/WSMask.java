/*
 * Converts between location tags and one-letter mask strings. getMask maps a Tag to its letter,
 * getTag maps a letter back, and each is-method tests for a single letter. Every lookup by letter
 * ignores case.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.tag.Tag;

/**
 * A Mask is the class representing the tag of the term
 * as a short string.
 */
public class WSMask {

    private static final String LANDMARK_MASK = "l";
    private static final String AIRPORT_MASK = "a";
    private static final String TOP_CITY_MASK = "c";
    private static final String UNKNOWN_MASK = "u";

    public static String getMask(Tag tag) {
        switch (tag) {
            case TOP_CITY:
                return TOP_CITY_MASK;
            case LANDMARK:
                return LANDMARK_MASK;
            case AIRPORT:
                return AIRPORT_MASK;
            // Any tag other than TOP_CITY, LANDMARK and AIRPORT becomes the unknown mask, so
            // getTag turns that mask back into Tag.UNKNOWN rather than the original tag.
            default:
                return UNKNOWN_MASK;
        }
    }

    /**
     * Compares without regard to case, so "L" also yields LANDMARK, while any other string, null
     * included, yields Tag.UNKNOWN.
     */
    public static Tag getTag(String mask) {
        if (LANDMARK_MASK.equalsIgnoreCase(mask)) {
            return Tag.LANDMARK;
        } else if (TOP_CITY_MASK.equalsIgnoreCase(mask)) {
            return Tag.TOP_CITY;
        } else if (AIRPORT_MASK.equalsIgnoreCase(mask)) {
            return Tag.AIRPORT;
        } else {
            return Tag.UNKNOWN;
        }
    }
    public static boolean isLandmark(String mask) {
      return LANDMARK_MASK.equalsIgnoreCase(mask);
    }
    public static boolean isTopCity(String mask) {
        return TOP_CITY_MASK.equalsIgnoreCase(mask);
    }
    public static boolean isAirport(String mask) {
        return AIRPORT_MASK.equalsIgnoreCase(mask);
    }

}
