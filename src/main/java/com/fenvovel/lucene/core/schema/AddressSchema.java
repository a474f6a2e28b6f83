/*
 * Maps each constant to a lowercase string used as a Lucene field name, an address type token or a
 * building block for other names. Derived constants are built during enum initialization by the
 * static getFieldName helpers, which join a base field, a suffix and an optional language with the
 * delimiter. The same helpers build field names at runtime, and the schema-name methods add the
 * current Region. Several constants share one string, such as "street", so the lookup methods map
 * text back to one chosen constant per kind.
 */
package com.fenvovel.lucene.core.schema;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public enum AddressSchema {

	/**
	 * Base names such as "doornum" feed the store and exact variants built further down.
	 */
	STR_STORED_LATLON("latlon"), STR_INDEXED_DOORNUM("doornum"), 
	STR_STORED_TOP("top"), STR_STORED_MASK_VALUE("mask_value"), STR_INDEXED_FULL_NAME("fullname"),
	STR_INDEXED_ID("id"),
	STR_INDEXED_COUNTRY_ID("country_id"), STR_INDEXED_STATE_ID("state_id"), STR_INDEXED_COUNTY_ID("county_id"), STR_INDEXED_CITY_ID("city_id"), STR_INDEXED_LOCALITY_ID("locality_id"),
	STR_INDEXED_TYPE("type"), STR_INDEXED_VDE_FLAG("vc"),STR_STORED_EXT_INFO("ext_info"),
	STR_INDEXED_UNKNOWN("unknown"),

	// address type
	STR_TYPE_STREET("street"), STR_TYPE_LOCALITY("locality"),STR_TYPE_HIERARCHY_LOCALITY("hierarchy_locality"), STR_TYPE_SUB_LOCALITY("sub_locality"),STR_TYPE_HIERARCHY_SUB_LOCALITY("hierarchy_sub_locality"), 
	STR_TYPE_KOR_OLD_ADDRESS("kor_old_address"), STR_TYPE_CITY("city"),STR_TYPE_HIERARCHY_CITY("hierarchy_city"), STR_TYPE_STATE("state"),STR_TYPE_HIERARCHY_STATE("hierarchy_state"), STR_TYPE_COUNTY(
			"county"),STR_TYPE_HIERARCHY_COUNTY("hierarchy_county"), STR_TYPE_POSTALCODE("postalcode"), 
			STR_TYPE_RICH_POSTALCODE("rich_postalcode"),STR_TYPE_RICH_POSTALCODE_LAT("rich_postalcode_lat"), STR_TYPE_SALVAGE_CITY("salvage_city"), STR_TYPE_SALVAGE_LOCALITY("salvage_locality"), STR_TYPE_COUNTRY(
					"country"), STR_TYPE_HAMLET("hamlet"), STR_TYPE_NEIGHBOURHOOD("neighbourhood"),STR_TYPE_HIERARCHY_NEIGHBOURHOOD("hierarchy_neighbourhood"),

	// lucene field - base field
	STR_INDEXED_STREET("street"), STR_INDEXED_XSTREET("xstreet"), STR_STORED_XSTREET("xstreet"), 

	// ADMIN Boundary
	STR_ADMIN_BOUNDARY_OUTER("admin_boundary_outer"), STR_ADMIN_BOUNDARY_INNER("admin_boundary_inner"),

	STR_INDEXED_STREET_GEOHASH("street_geohash"), STR_INDEXED_ADMIN_GEOHASH("admin_geohash"), STR_INDEXED_POSTALCODE("postalcode"),STR_INDEXED_RICH_POSTALCODE("rich_postalcode"), 
	STR_INDEXED_CITY_STATE("city_state"), STR_STORED_PRIORITY("priority"),STR_QUANTIZED_PRIORITY("quantized_priority"),

	// for lucene search field
	STR_INDEXED_NAME("name"), STR_INDEXED_NAME_WORDGRAM("name_wordgram"),
	STR_INDEXED_STATE("state"), 
	STR_INDEXED_CITY("city"), STR_INDEXED_LOCALITY("locality"),STR_INDEXED_SUB_LOCALITY("sub_locality"),
	STR_INDEXED_COUNTY("county"),STR_INDEXED_NEIGHBOURHOOD("neighbourhood"),

	STR_INDEX_ADMIN("admin"), 
	STR_INDEX_STREET("street"),STR_INDEX_STREET_TYPE("street_type"),
	STR_INDEXED_GEOHASH("geohash"), STR_INDEXED_COUNTRY("country"),
	// lucene field pattern
	DELIMITER("_"),SUFFIX_EXACT(DELIMITER.getField() + "exact"),
	SUFFIX_SZM(DELIMITER.getField() + "szm"),
	SUFFIX_BODY(DELIMITER.getField() + "body"),
	SUFFIX_STORE(DELIMITER.getField() + "store"),
	SUFFIX_GRAM_EXACT(DELIMITER.getField() + "gram_exact"), 
	/**
	 * Each helper reads the field of an earlier constant and a SUFFIX_* constant, so every derived
	 * constant must follow both; here "name" plus "_store" gives "name_store".
	 */
	STR_INDEXED_NAME_STORE(getFieldName_Store(STR_INDEXED_NAME)), 
	STR_INDEXED_NAME_BODY(getFieldName_Body(STR_INDEXED_NAME)), 
	STR_INDEXED_NAME_EXACT(getFieldName_Exact(STR_INDEXED_NAME)),
	STR_INDEXED_NAME_WORDGRAM_EXACT(getFieldName_Exact(STR_INDEXED_NAME_WORDGRAM)),
	STR_INDEXED_NAME_GRAM_EXACT(getFieldName_Gram_Exact(STR_INDEXED_NAME)),
	
	STR_INDEXED_STATE_STORE(getFieldName_Store(STR_INDEXED_STATE)), STR_INDEXED_STATE_EXACT(getFieldName_Exact(STR_INDEXED_STATE)),STR_INDEXED_STATE_GRAM_EXACT(getFieldName_Gram_Exact(STR_INDEXED_STATE)),
	STR_INDEXED_CITY_STORE(getFieldName_Store(STR_INDEXED_CITY)), STR_INDEXED_CITY_BODY(getFieldName_Body(STR_INDEXED_CITY)), STR_INDEXED_CITY_EXACT(getFieldName_Exact(STR_INDEXED_CITY)),STR_INDEXED_CITY_GRAM_EXACT(getFieldName_Gram_Exact(STR_INDEXED_CITY)),
	STR_INDEXED_LOCALITY_STORE(getFieldName_Store(STR_INDEXED_LOCALITY)), 
	STR_INDEXED_SUB_LOCALITY_STORE(getFieldName_Store(STR_INDEXED_SUB_LOCALITY)), 
	STR_INDEXED_LOCALITY_BODY(getFieldName_Body(STR_INDEXED_LOCALITY)), 
	STR_INDEXED_SUB_LOCALITY_BODY(getFieldName_Body(STR_INDEXED_SUB_LOCALITY)), 
	STR_INDEXED_LOCALITY_EXACT(getFieldName_Exact(STR_INDEXED_LOCALITY)),
	STR_INDEXED_SUB_LOCALITY_EXACT(getFieldName_Exact(STR_INDEXED_SUB_LOCALITY)),
	STR_INDEXED_LOCALITY_GRAM_EXACT(getFieldName_Gram_Exact(STR_INDEXED_LOCALITY)),
	STR_INDEXED_SUB_LOCALITY_GRAM_EXACT(getFieldName_Gram_Exact(STR_INDEXED_SUB_LOCALITY)),
	STR_INDEXED_NEIGHBOURHOOD_BODY(getFieldName_Body(STR_INDEXED_NEIGHBOURHOOD)),
	STR_INDEXED_NEIGHBOURHOOD_STORE(getFieldName_Store(STR_INDEXED_NEIGHBOURHOOD)), STR_INDEXED_NEIGHBOURHOOD_EXACT(getFieldName_Exact(STR_INDEXED_NEIGHBOURHOOD)),STR_INDEXED_NEIGHBOURHOOD_GRAM_EXACT(getFieldName_Gram_Exact(STR_INDEXED_NEIGHBOURHOOD)),
	STR_INDEXED_COUNTY_STORE(getFieldName_Store(STR_INDEXED_COUNTY)), STR_INDEXED_COUNTY_BODY(getFieldName_Body(STR_INDEXED_COUNTY)), STR_INDEXED_COUNTY_EXACT(getFieldName_Exact(STR_INDEXED_COUNTY)),STR_INDEXED_COUNTY_GRAM_EXACT(getFieldName_Gram_Exact(STR_INDEXED_COUNTY)),
	
	/**
	 * The store name is taken from STR_INDEX_STREET, whose field is also "street", so it yields
	 * "street_store" just as STR_INDEXED_STREET would.
	 */
	STR_INDEXED_STREET_STORE(getFieldName_Store(STR_INDEX_STREET)), STR_INDEXED_STREET_EXACT(getFieldName_Exact(STR_INDEXED_STREET)), STR_INDEXED_STREET_SZM(getFieldName_SZM(STR_INDEXED_STREET)), STR_INDEXED_STREET_GRAM_EXACT(getFieldName_Gram_Exact(STR_INDEXED_STREET)), 
	/**
	 * The language overloads append "_" plus the language and lowercase the whole result, so "ENG"
	 * gives "street_exact_eng".
	 */
	STR_INDEXED_STREET_EXACT_ENG(getFieldName_Exact(STR_INDEXED_STREET,"ENG")), STR_INDEXED_STREET_GRAM_EXACT_ENG(getFieldName_Gram_Exact(STR_INDEXED_STREET,"ENG")), 
	STR_INDEXED_XSTREET_EXACT(getFieldName_Exact(STR_INDEXED_XSTREET)),
	STR_STORED_DOORNUM(getFieldName_Store(STR_INDEXED_DOORNUM)),
	STR_STORED_POSTALCODE(getFieldName_Store(STR_INDEXED_POSTALCODE)),STR_STORED_RICH_POSTALCODE(getFieldName_Store(STR_INDEXED_RICH_POSTALCODE)),
	/**
	 * Declared before the next constant because that constant reads its field, giving
	 * "rich_postalcode_lat_store".
	 */
	STR_INDEXED_RICH_POSTALCODE_LAT("rich_postalcode_lat"), 
	STR_STORED_RICH_POSTALCODE_LAT(getFieldName_Store(STR_INDEXED_RICH_POSTALCODE_LAT)),
	STR_STORED_CAPITAL_MASK_VALUE("capital_mask_value"),
	;

	private AddressSchema(String field) {
		this.field = field;
	}

	/**
	 * Holds the string passed to the constructor, and the constructor is its only assignment in
	 * this enum.
	 */
	private String field;

	public String getField() {
		return field;
	}

	/**
	 * Lowercases with Locale.ROOT so names do not change with the default locale;
	 * STR_INDEXED_STREET with "KOR" gives "street_kor".
	 */
	public static String getFieldName(AddressSchema nameField, String language) {
		return (nameField.getField() + DELIMITER.getField() + language).toLowerCase(Locale.ROOT);
	}
	
	public static String getFieldName_Store(AddressSchema nameField) {
		return (nameField.getField() + SUFFIX_STORE.getField()).toLowerCase(Locale.ROOT);
	}
	
	/**
	 * Builds the shape that getStoreFieldLanguage takes apart: STR_INDEXED_NAME with "ENG" gives
	 * "name_store_eng".
	 */
	public static String getFieldName_Store(AddressSchema nameField, String language) {
		return (nameField.getField() + SUFFIX_STORE.getField() + DELIMITER.getField() + language).toLowerCase(Locale.ROOT);
	}
	
	public static String getFieldName_Exact(AddressSchema nameField) {
		return (nameField.getField() + SUFFIX_EXACT.getField()).toLowerCase(Locale.ROOT);
	}
	
	public static String getFieldName_Exact(AddressSchema nameField, String language) {
		return (nameField.getField() + SUFFIX_EXACT.getField() + DELIMITER.getField() + language).toLowerCase(Locale.ROOT);
	}
	
	public static String getFieldName_Body(AddressSchema nameField) {
		return (nameField.getField() + SUFFIX_BODY.getField()).toLowerCase(Locale.ROOT);
	}
	
	/**
	 * The suffix is two words, so STR_INDEXED_CITY gives "city_gram_exact", which has one more
	 * delimiter than the plain exact name.
	 */
	public static String getFieldName_Gram_Exact(AddressSchema nameField) {
		return (nameField.getField() + SUFFIX_GRAM_EXACT.getField()).toLowerCase(Locale.ROOT);
	}
	
	public static String getFieldName_Gram_Exact(AddressSchema nameField, String language) {
		return (nameField.getField() + SUFFIX_GRAM_EXACT.getField() + DELIMITER.getField() + language).toLowerCase(Locale.ROOT);
	}
	
	public static String getFieldName_SZM(AddressSchema nameField) {
		return (nameField.getField() + SUFFIX_SZM.getField()).toLowerCase(Locale.ROOT);
	}

	/**
	 * Lowercases the current region's string; a region printing as "KOR" gives "address.kor".
	 */
	public static String getStreetSchemaName() {
		return "address." + StringUtils.lowerCase(Region.getCurrentRegion().toString());
	}

	public static String getStreetSchemaName(ACCountry acCountry) {
		return "address." + StringUtils.lowerCase(Region.getCurrentRegion().toString());

	}

	public static String getStreet(String region) {
		return AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STREET, region);
	}

	public static String getXstreet(String region) {
		return AddressSchema.getFieldName(AddressSchema.STR_INDEXED_XSTREET, region);
	}

	/**
	 * Uses the "address.admin." prefix with the lowercased current region.
	 */
	public static String getAdminSchemaName() {
		return "address.admin." + StringUtils.lowerCase(Region.getCurrentRegion().toString());
	}

	public static String getAdminCenterSchemaName() {
		return "address.admin." + StringUtils.lowerCase(Region.getCurrentRegion().toString());
	}
	
	/**
	 * Uses the "address.hierarchy." prefix for the same region suffix.
	 */
	public static String getAdminHierarchySchemaName() {
		return "address.hierarchy." + StringUtils.lowerCase(Region.getCurrentRegion().toString());
	}

	/**
	 * String-based form of the enum overload, for callers that hold a raw base name.
	 */
	public static String getFieldName(String base, String language) {
		return (base + DELIMITER.getField() + language).toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns the trailing language part of a store field name, or null: "name_store_eng" splits
	 * into name, store and eng and gives "eng".
	 */
	public static String getStoreFieldLanguage(String storeFieldName) {
		String[] names = storeFieldName.split(DELIMITER.getField());
		// At least base, store and language parts are needed, so "name_store" returns null; split
		// also drops trailing empty parts, so "name_store_" returns null too.
		if (names.length <= 2)
			return null;

		// Only the last two parts are checked, so a multi-part base works:
		// "rich_postalcode_store_eng" gives "eng", while "city_body_eng" and "sub_locality_store"
		// return null.
		if (!(DELIMITER.getField() + names[names.length - 2]).equalsIgnoreCase(SUFFIX_STORE.getField()))
			return null;

		return names[names.length - 1];
	}

	/**
	 * Only state, city, locality and county are matched, and "state" resolves to
	 * STR_INDEXED_STATE, not STR_TYPE_STATE; any other text, including "neighbourhood", returns
	 * null, and text must be non-null because equals is called on it.
	 */
	public static AddressSchema getAdminInstance(String text) {
		if (text.equals(STR_INDEXED_STATE.getField()))
			return STR_INDEXED_STATE;
		else if (text.equals(STR_INDEXED_CITY.getField()))
			return STR_INDEXED_CITY;
		else if (text.equals(STR_INDEXED_LOCALITY.getField()))
			return STR_INDEXED_LOCALITY;
		else if (text.equals(STR_INDEXED_COUNTY.getField()))
			return STR_INDEXED_COUNTY;
		else
			return null;
	}

	/**
	 * Matches ten type tokens in this order; hierarchy, country, hamlet, neighbourhood,
	 * sub_locality and kor_old_address tokens return null, and text must be non-null.
	 */
	public static AddressSchema getTypeInstance(String text) {
		if (text.equals(STR_TYPE_STREET.getField()))
			return STR_TYPE_STREET;
		else if (text.equals(STR_TYPE_STATE.getField()))
			return STR_TYPE_STATE;
		else if (text.equals(STR_TYPE_CITY.getField()))
			return STR_TYPE_CITY;
		else if (text.equals(STR_TYPE_SALVAGE_CITY.getField()))
			return STR_TYPE_SALVAGE_CITY;
		else if (text.equals(STR_TYPE_LOCALITY.getField()))
			return STR_TYPE_LOCALITY;
		else if (text.equals(STR_TYPE_SALVAGE_LOCALITY.getField()))
			return STR_TYPE_SALVAGE_LOCALITY;
		else if (text.equals(STR_TYPE_COUNTY.getField()))
			return STR_TYPE_COUNTY;
		else if (text.equals(STR_TYPE_POSTALCODE.getField()))
			return STR_TYPE_POSTALCODE;
		else if (text.equals(STR_TYPE_RICH_POSTALCODE.getField()))
			return STR_TYPE_RICH_POSTALCODE;
		else if (text.equals(STR_TYPE_RICH_POSTALCODE_LAT.getField()))
			return STR_TYPE_RICH_POSTALCODE_LAT;
		else
			return null;
	}

	/**
	 * The calls run on the constants, so a null schema simply returns false rather than throwing.
	 */
	public static boolean isSalvageType(AddressSchema schema) {
		if (STR_TYPE_SALVAGE_LOCALITY.equals(schema) || STR_TYPE_SALVAGE_CITY.equals(schema))
			return true;

		return false;
	}
}
