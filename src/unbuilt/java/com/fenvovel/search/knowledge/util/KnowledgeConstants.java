/*
 * Keys that name resource roots and a version entry. For example, DoorHelper passes OTHERS_ROOT to
 * KnowledgeUtil.loadMiscResource to locate its door pattern files.
 */
package com.fenvovel.search.knowledge.util;

public class KnowledgeConstants {

	public static final String COUNTRY_BINARY_ROOT_V2 = "COUNTRY_BINARY_ROOT_V2";
	public static final String COUNTRY_BINARY_ROOT_V1 = "COUNTRY_BINARY_ROOT_V1";
	public static final String LANGUAGE_BINARY_ROOT_V2 = "LANGUAGE_BINARY_ROOT_V2";
	public static final String ABBR_REGION_ROOT = "ABBR_REGION_ROOT";
	public static final String OTHERS_ROOT = "OTHERS_ROOT";
	public static final String VERSION = "VERSION";
}
