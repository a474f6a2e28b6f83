/*
 * Builds dictionary field names from a language keyword and a place tag. Brand, top brand, street
 * and city are named by a local field prefix joined by an underscore to the lower-cased keyword.
 * Landmark, airport and top city are named by DicSchema directly, and any other tag yields an
 * empty string.
 */
package com.fenvovel.onboard.search.wordsuggestion.schema;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicSchema;

/**
 * WSSchema is to create query schema: the field names of the dictionary that DictionaryBuilder
 * writes (DicSchema), local_<tag>_<language> and global_<tag>_<language>.
 *
 */
public class WSSchema {

	private static final String POI = DicSchema.getLocalFieldName(Tag.BRAND);
	private static final String STREET = DicSchema.getLocalFieldName(Tag.STREET);
	private static final String ADMIN = DicSchema.getLocalFieldName(Tag.CITY);
	/**
	 * Unlike the three prefixes above, this one is a literal, so getGlobalSchema("ENG") gives
	 * "global_eng".
	 */
	private static final String GLOBAL = "global";

	private static final String DELIMITER = "_";

	private WSSchema() {

	}

	/**
	 * TOP_BRAND shares the brand field with BRAND. A null tag throws NullPointerException, because
	 * switching on a null enum does.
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
			schema = DicSchema.getGlobalFieldName(tag, keyword);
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
		// Example: dimension "local_street" and keyword "ENG" give "local_street_eng". A null
		// keyword throws NullPointerException.
		schemaBuilder.append(dimension).append(DELIMITER)
				.append(keyword.toLowerCase());
		return schemaBuilder.toString();
	}

}
