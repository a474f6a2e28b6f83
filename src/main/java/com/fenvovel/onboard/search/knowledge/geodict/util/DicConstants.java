/*
 * Shared sentinel values for the dictionary code; TermGenerator.getGeohash returns EMPTY_GEOHASH
 * when its pattern has no geohash component.
 */
package com.fenvovel.onboard.search.knowledge.geodict.util;

//Define some constants
public class DicConstants {

    public static final int INVALID_GEOHASH_LENGTH = -1;

    public static final String NO_LANGUAGE = "";
    public static final String EMPTY_WORD = "";
    public static final String EMPTY_GEOHASH = "";
    public static final String EMPTY_NAME = "";
    public static final String EMPTY_FIELD = "";
}
