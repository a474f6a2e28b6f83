/*
 * Property names, not paths. KnowledgeUtil.loadMiscResource looks up the property named by these
 * keys and prefixes its value to a file name.
 */
package com.fenvovel.search.knowledge.util;

public class KnowledgeConstants {
	public static final String COUNTRY_BINARY_ROOT = "COUNTRY_BINARY_ROOT";
	public static final String LANGUAGE_BINARY_ROOT = "LANGUAGE_BINARY_ROOT";
	public static final String COUNTRY_BINARY_ADD_FIELDS_ROOT = "COUNTRY_BINARY_ADD_FIELDS_ROOT";
	public static final String LANGUAGE_BINARY_ADD_FIELDS_ROOT = "LANGUAGE_BINARY_ADD_FIELDS_ROOT";
	public static final String ABBR_REGION_ROOT = "ABBR_REGION_ROOT";
	public static final String OTHERS_ROOT = "OTHERS_ROOT";
}
