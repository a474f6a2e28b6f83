package com.fenvovel.onboard.search.wordsuggestion.schema;

import com.fenvovel.onboard.commons.tag.Tag;

/**
 * WSSchema is to create query schema
 *
 */
public class WSSchema {

	private static final String POI = "poi";
	private static final String STREET = "street";
	private static final String ADMIN = "admin";
	private static final String GLOBAL = "global";

	private static final String DELIMITER = "_";

	private WSSchema() {

	}

	/**
	 * Maps a tag to its dimension prefix; tags not listed here, such as CATEGORYNAME, yield an
	 * empty string. A null tag throws NullPointerException.
	 */
	public static String getSchema(String keyword, Tag tag) {
		String schema = "";
		switch (tag) {
		case BRAND:
		case TOP_BRAND:
			schema = getPoiSchema(keyword);
			break;
		case STREET:
			schema = getStreetSchema(keyword);
			break;
		case LANDMARK:
		case AIRPORT:
		case TOP_CITY:
			schema = getGlobalSchema(keyword);
			break;
		case CITY:
			schema = getAdminSchema(keyword);
			break;
		default:
			break;
		}
		return schema;
	}

	public static String getStreetSchema(String keyword) {
		return getSchema(STREET, keyword);
	}

	public static String getPoiSchema(String keyword) {
		return getSchema(POI, keyword);
	}

	public static String getAdminSchema(String keyword) {
		return getSchema(ADMIN, keyword);
	}

	public static String getGlobalSchema(String keyword) {
		return getSchema(GLOBAL, keyword);
	}

	private static String getSchema(String dimension, String keyword) {
		StringBuilder schemaBuilder = new StringBuilder();
		// Example: dimension "street" and keyword "Main St" give "street_main st". A null keyword
		// throws NullPointerException.
		schemaBuilder.append(dimension).append(DELIMITER)
				.append(keyword.toLowerCase());
		return schemaBuilder.toString();
	}

}
