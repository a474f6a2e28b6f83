/*
 * Holds shared geocoding settings: geohash and query lengths, a search radius in kilometres, a
 * minimum token count, regex fragments for words that join two names, and a default distance range
 * derived from the lengths.
 */
package com.fenvovel.onboard.commons.constants;

public class GeoCodingConstants {

	

	/* shared constants */
	public static final String TOP_ADMIN_FLAG = "Y";// which means this node has no parent.<br>

	public static final int GEOHASH_LENGTH_FOUR = 4;// geolength=4, save geohash<br>
	public static final int GEOHASH_LENGTH_FIVE = 5;// geolength=5, save geohash<br>

	public static final int QUERY_LENGTH_TWO = 2;
	
	public static final int QUERY_LENGTH_THREE = 3;
	
	public static final int QUERY_LENGTH_FOUR = 4;

	public static final int QUERY_LENGTH_FIVE = 5;

	public static final int RADIUS_IN_KILOMETERS = 50;
	
	public static final int MIN_TOKEN_NUM = 2;

	/**
	 * Each entry is a regular expression, not a literal; for example "\\sat$" matches " at" only
	 * at the end of the text, while "\\sat\\s" needs whitespace on both sides.
	 */
	public static final String[] CROSS_CHAR = {"&","@","/","\\sat\\s","\\sand\\s","\\sat$","\\sand$"};
	

	/**
	 * Worked out from the constants above: 2*4=8, 8*4=32, then 50, giving {8, 32, 50}.
	 */
	public static final int[] DEFAULT_DISTANCE_RANGE = new int[] {2*QUERY_LENGTH_FOUR,8*QUERY_LENGTH_FOUR,RADIUS_IN_KILOMETERS};
}
