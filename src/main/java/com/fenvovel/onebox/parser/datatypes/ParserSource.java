/*
 * Holds only string constants used as parser source labels, and cannot be instantiated.
 */
package com.fenvovel.onebox.parser.datatypes;

public class ParserSource {
	public static final String LATLON = "latlon";
	public static final String HUMAN_MAPPING = "human_mapping";
	public static final String HUMAN_REGEX = "human_regex";
	public static final String ADMIN = "admin";
	public static final String LOCALITY = "locality";
	public static final String MAXENT = "maxent";
	public static final String COSE = "cose";
	public static final String WHOLE_QUERY = "whole";
	public static final String XSTREET = "xstreet";
	public static final String SZM = "szm";
	public static final String DOOR_STREET = "door_street";
	public static final String POI_DOOR_STREET = "poi_door_street";
	public static final String BUS = "bus";
	public static final String POSTADMIN = "postadmin";
	public static final String POI_STREET = "poi_street";
	public static final String POI_POI = "poi_poi";
	public static final String POI_XSTREET = "poi_xstreet";
	public static final String AUTOSUGGEST = "autosuggest";

	/**
	 * Throwing here means that even a reflective call to the private constructor fails instead of
	 * creating an instance.
	 */
	private ParserSource() {
		// shouldn't be instantiated
		throw new IllegalStateException("Utility class");
	}
}
