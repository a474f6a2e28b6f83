/*
 * Holds geocoding thresholds: geohash prefix lengths of 4 and 5, short query lengths of 2 and 3, a
 * 50-meter radius, a minimum token count and regular-expression patterns for connector words and
 * symbols.
 */
package com.fenvovel.onboard.commons.constants;

/**
 * Constants for geocoding module.
 */
public class GeoCodingConstants {
    public static final String TOP_ADMIN_FLAG = "Y";
    public static final int GEOHASH_LENGTH_FOUR = 4;
    public static final int GEOHASH_LENGTH_FIVE = 5;
    public static final int QUERY_LENGTH_TWO = 2;
    public static final int QUERY_LENGTH_THREE = 3;
    public static final int RADIUS_IN_METER = 50; //meter
    public static final int MIN_TOKEN_NUM = 2;
    /**
     * Regular-expression strings: \s matches whitespace and $ anchors the end, so " at " inside a
     * query matches, and so does a trailing " and".
     */
    public static final String [] CROSS_CHAR = {"&", "@", "/", "\\sat\\s", "\\sand\\s", "\\sat$", "\\sand$"};
}
