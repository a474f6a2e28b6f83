/*
 * Defines the Lucene field names for address documents. Each constant holds one string: base
 * names, a "_" delimiter, suffix constants, and derived names. The derived names are built by
 * static helpers that join base, suffix, optional "_" and language, then lowercase the result.
 * Several constants share one string, so the reverse lookups compare text against chosen constants
 * instead of searching the enum. The schema-name helpers derive an index name from the current
 * region.
 */
package com.fenvovel.lucene.core.schema;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;

import org.apache.commons.lang.StringUtils;

public enum AddressSchema
{
	STR_STORED_LATLON("latlon"),

	STR_INDEXED_DOORNUM("doornum"),

	STR_STORED_TOP("top"),

	STR_STORED_MASK_VALUE("mask_value"),

	STR_INDEXED_FULL_NAME("fullname"),

	STR_INDEXED_ID("id"),

	STR_INDEXED_TYPE("type"),

	STR_STORED_EXT_INFO("ext_info"),

	/* All the types that related to address document */
	STR_TYPE_STREET("street"),

	STR_TYPE_LOCALITY("locality"),

	STR_TYPE_CITY("city"),

	STR_TYPE_STATE("state"),

	STR_TYPE_COUNTY("county"),

	STR_TYPE_POSTALCODE("postalcode"),

	STR_TYPE_RICH_POSTALCODE("rich_postalcode"),

	STR_TYPE_RICH_POSTALCODE_LAT("rich_postalcode_lat"),

	STR_TYPE_SALVAGE_CITY("salvage_city"),

	STR_TYPE_SALVAGE_LOCALITY("salvage_locality"),

	STR_TYPE_COUNTRY("country"),

	/**
	 * STR_INDEXED_STREET, STR_INDEX_STREET and STR_TYPE_STREET all hold "street". Likewise, city,
	 * state, locality, county, postalcode and country each appear under more than one constant, so
	 * the string alone cannot tell them apart.
	 */
	STR_INDEXED_STREET("street"),

	STR_INDEXED_XSTREET("xstreet"),

	STR_STORED_XSTREET("xstreet"),

	STR_ADMIN_BOUNDARY_OUTER("admin_boundary_outer"),

	STR_ADMIN_BOUNDARY_INNER("admin_boundary_inner"),

	// geohash
	STR_INDEXED_STREET_GEOHASH("street_geohash"),

	STR_INDEXED_ADMIN_GEOHASH("admin_geohash"),

	STR_INDEXED_POSTALCODE("postalcode"),

	STR_INDEXED_RICH_POSTALCODE("rich_postalcode"),

	STR_INDEXED_CITY_STATE("city_state"),

	// Priority handling
	STR_STORED_PRIORITY("priority"),

	STR_QUANTIZED_PRIORITY("quantized_priority"),

	STR_INDEXED_STATE("state"),

	STR_INDEXED_CITY("city"),

	STR_INDEXED_LOCALITY("locality"),

	STR_INDEXED_COUNTY("county"),

	STR_INDEX_ADMIN("admin"),

	STR_INDEX_STREET("street"),

	STR_INDEXED_GEOHASH("geohash"),

	STR_INDEXED_COUNTRY("country"),
	
	/**
	 * Enum constants are built in declaration order. DELIMITER must come before the suffixes that
	 * read it, or getField would return null.
	 */
	DELIMITER("_"),

	/**
	 * Resolves to "_exact". Each suffix starts with the delimiter, so helpers append suffixes
	 * directly.
	 */
	SUFFIX_EXACT(DELIMITER.getField() + "exact"), // for exact search

	SUFFIX_SZM(DELIMITER.getField() + "szm"),

	SUFFIX_BODY(DELIMITER.getField() + "body"),// for matching the body part of
											// address element

	SUFFIX_STORE(DELIMITER.getField() + "store"),// for stored field of address
													// element

	SUFFIX_GRAM_EXACT(DELIMITER.getField() + "gram_exact"),

	/**
	 * Each derived constant calls a helper that reads the field of an earlier constant. For
	 * example, STR_INDEXED_CITY_EXACT is "city" + "_exact" = "city_exact". Moving a base or suffix
	 * constant below its users would throw a NullPointerException during class initialization.
	 */
	STR_INDEXED_STATE_STORE(getFieldName_Store(STR_INDEXED_STATE)),

	STR_INDEXED_STATE_EXACT(getFieldName_Exact(STR_INDEXED_STATE)),

	STR_INDEXED_STATE_GRAM_EXACT(getFieldName_Gram_Exact(STR_INDEXED_STATE)),

	STR_INDEXED_CITY_STORE(getFieldName_Store(STR_INDEXED_CITY)),

	STR_INDEXED_CITY_BODY(getFieldName_Body(STR_INDEXED_CITY)),

	STR_INDEXED_CITY_EXACT(getFieldName_Exact(STR_INDEXED_CITY)),

	STR_INDEXED_CITY_GRAM_EXACT(getFieldName_Gram_Exact(STR_INDEXED_CITY)),

	STR_INDEXED_LOCALITY_STORE(getFieldName_Store(STR_INDEXED_LOCALITY)),

	STR_INDEXED_LOCALITY_BODY(getFieldName_Body(STR_INDEXED_LOCALITY)),

	STR_INDEXED_LOCALITY_EXACT(getFieldName_Exact(STR_INDEXED_LOCALITY)),

	STR_INDEXED_LOCALITY_GRAM_EXACT(getFieldName_Gram_Exact(STR_INDEXED_LOCALITY)),

	STR_INDEXED_COUNTY_STORE(getFieldName_Store(STR_INDEXED_COUNTY)),

	STR_INDEXED_COUNTY_BODY(getFieldName_Body(STR_INDEXED_COUNTY)),

	STR_INDEXED_COUNTY_EXACT(getFieldName_Exact(STR_INDEXED_COUNTY)),

	STR_INDEXED_COUNTY_GRAM_EXACT(getFieldName_Gram_Exact(STR_INDEXED_COUNTY)),

	/**
	 * Built from STR_INDEX_STREET, which also holds "street", so the value is "street_store".
	 */
	STR_INDEXED_STREET_STORE(getFieldName_Store(STR_INDEX_STREET)),

	STR_INDEXED_STREET_EXACT(getFieldName_Exact(STR_INDEXED_STREET)),

	STR_INDEXED_STREET_SZM(getFieldName_SZM(STR_INDEXED_STREET)),

	STR_INDEXED_STREET_GRAM_EXACT(getFieldName_Gram_Exact(STR_INDEXED_STREET)),

	/**
	 * "street" + "_exact" + "_" + "ENG", lowercased, gives "street_exact_eng".
	 */
	STR_INDEXED_STREET_EXACT_ENG(getFieldName_Exact(STR_INDEXED_STREET, "ENG")),

	STR_INDEXED_STREET_GRAM_EXACT_ENG(getFieldName_Gram_Exact(STR_INDEXED_STREET, "ENG")),

	STR_INDEXED_XSTREET_EXACT(getFieldName_Exact(STR_INDEXED_XSTREET)),

	STR_STORED_DOORNUM(getFieldName_Store(STR_INDEXED_DOORNUM)),

	STR_STORED_POSTALCODE(getFieldName_Store(STR_INDEXED_POSTALCODE)),

	STR_STORED_RICH_POSTALCODE(getFieldName_Store(STR_INDEXED_RICH_POSTALCODE)),
	
	/**
	 * Declared here, ahead of the next constant, which derives "rich_postalcode_lat_store" from
	 * it.
	 */
	STR_INDEXED_RICH_POSTALCODE_LAT("rich_postalcode_lat"),

	STR_STORED_RICH_POSTALCODE_LAT(getFieldName_Store(STR_INDEXED_RICH_POSTALCODE_LAT));

	private String field;

	private AddressSchema(String field)
	{
		this.field = field;
	}

	public String getField()
	{
		return field;
	}

	/**
	 * Gives base + "_" + language in lowercase. For example, getStreet("ENG") returns
	 * "street_eng".
	 */
	public static String getFieldName(AddressSchema schema, String lan)
	{
		String fieldName = schema.field + AddressSchema.DELIMITER.getField() + lan;
		return fieldName.toLowerCase();
	}

	public static String getFieldName_Store(AddressSchema schema)
	{
		String fieldName = schema.field + AddressSchema.SUFFIX_STORE.getField();
		return fieldName.toLowerCase();
	}

	/**
	 * For example, STR_INDEXED_STREET with "ENG" gives "street_store_eng". getStoreFieldLanguage
	 * reverses exactly this form.
	 */
	public static String getFieldName_Store(AddressSchema schema, String lan)
	{
		String fieldName = schema.field + AddressSchema.SUFFIX_STORE.getField() + AddressSchema.DELIMITER.getField()
				+ lan;
		return fieldName.toLowerCase();
	}

	public static String getFieldName_Exact(AddressSchema schema)
	{
		String fieldName = schema.field + AddressSchema.SUFFIX_EXACT.getField();
		return fieldName.toLowerCase();
	}

	public static String getFieldName_Exact(AddressSchema schema, String lan)
	{
		String fieldName = schema.field + AddressSchema.SUFFIX_EXACT.getField() + AddressSchema.DELIMITER.getField()
				+ lan;
		return fieldName.toLowerCase();
	}

	public static String getFieldName_Body(AddressSchema schema)
	{
		String fieldName = schema.field + AddressSchema.SUFFIX_BODY.getField();
		return fieldName.toLowerCase();
	}

	public static String getFieldName_Gram_Exact(AddressSchema schema)
	{
		String fieldName = schema.field + AddressSchema.SUFFIX_GRAM_EXACT.getField();
		return fieldName.toLowerCase();
	}

	public static String getFieldName_Gram_Exact(AddressSchema schema, String lan)
	{
		String fieldName = schema.field + AddressSchema.SUFFIX_GRAM_EXACT.getField() + AddressSchema.DELIMITER.getField()
				+ lan;
		return fieldName.toLowerCase();
	}

	/**
	 * For STR_INDEXED_STREET this gives "street_szm".
	 */
	public static String getFieldName_SZM(AddressSchema schema)
	{
		String fieldName = schema.field + AddressSchema.SUFFIX_SZM.getField();
		return fieldName.toLowerCase();
	}

	
	/**
	 * Returns "address." followed by the lowercased string form of Region.getCurrentRegion(). The
	 * result changes whenever the current region changes.
	 */
	public static String getStreetSchemaName()
	{
		return "address." + StringUtils.lowerCase(Region.getCurrentRegion().toString());
	}

	public static String getStreetSchemaName(ACCountry country)
	{
		return "address." + StringUtils.lowerCase(Region.getCurrentRegion().toString());
	}

	public static String getStreet(String lan)
	{
		return getFieldName(STR_INDEXED_STREET, lan);
	}

	public static String getXstreet(String lan)
	{
		return getFieldName(STR_INDEXED_XSTREET, lan);
	}

	/**
	 * Same as the street schema name, but with the "address.admin." prefix.
	 */
	public static String getAdminSchemaName()
	{
		return "address.admin." + StringUtils.lowerCase(Region.getCurrentRegion().toString());
	}

	/**
	 * The same as the enum form, but it takes a raw field string. This allows names that no
	 * constant holds.
	 */
	public static String getFieldName(String field, String lan)
	{
		String fieldName = field + AddressSchema.DELIMITER.getField() + lan;
		return fieldName.toLowerCase();
	}

	/**
	 * Splits on "_" and returns the last part only if the part before it is "store". For example,
	 * "street_store_eng" gives "eng". "city_store" has only two parts and gives null.
	 * "rich_postalcode_store" gives null because "postalcode" sits before the last part.
	 */
	public static String getStoreFieldLanguage(String fieldName)
	{
		String[] splits = fieldName.split(AddressSchema.DELIMITER.getField());
		if (splits.length <= 2)
		{
			return null;
		}

		String storeString = AddressSchema.DELIMITER.getField() + splits[splits.length - 2];

		if (storeString.equalsIgnoreCase(AddressSchema.SUFFIX_STORE.getField()))
		{
			return splits[splits.length - 1];
		}

		return null;
	}

	/**
	 * Exact, case-sensitive match against state, city, locality and county, checked in that order.
	 * Any other text gives null, and null text throws.
	 */
	public static AddressSchema getAdminInstance(String text)
	{
		if (text.equals(AddressSchema.STR_INDEXED_STATE.getField()))
		{
			return AddressSchema.STR_INDEXED_STATE;
		}

		if (text.equals(AddressSchema.STR_INDEXED_CITY.getField()))
		{
			return AddressSchema.STR_INDEXED_CITY;
		}

		if (text.equals(AddressSchema.STR_INDEXED_LOCALITY.getField()))
		{
			return AddressSchema.STR_INDEXED_LOCALITY;
		}

		if (text.equals(AddressSchema.STR_INDEXED_COUNTY.getField()))
		{
			return AddressSchema.STR_INDEXED_COUNTY;
		}

		return null;
	}

	/**
	 * Exact, case-sensitive match against eight type strings. "street" gives STR_TYPE_STREET, not
	 * an indexed constant. Other type strings, such as "country" or "rich_postalcode", give null.
	 */
	public static AddressSchema getTypeInstance(String text)
	{
		if (text.equals(AddressSchema.STR_TYPE_STREET.getField()))
		{
			return AddressSchema.STR_TYPE_STREET;
		}

		if (text.equals(AddressSchema.STR_TYPE_STATE.getField()))
		{
			return AddressSchema.STR_TYPE_STATE;
		}

		if (text.equals(AddressSchema.STR_TYPE_CITY.getField()))
		{
			return AddressSchema.STR_TYPE_CITY;
		}

		if (text.equals(AddressSchema.STR_TYPE_SALVAGE_CITY.getField()))
		{
			return AddressSchema.STR_TYPE_SALVAGE_CITY;
		}

		if (text.equals(AddressSchema.STR_TYPE_LOCALITY.getField()))
		{
			return AddressSchema.STR_TYPE_LOCALITY;
		}

		if (text.equals(AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField()))
		{
			return AddressSchema.STR_TYPE_SALVAGE_LOCALITY;
		}

		if (text.equals(AddressSchema.STR_TYPE_COUNTY.getField()))
		{
			return AddressSchema.STR_TYPE_COUNTY;
		}

		if (text.equals(AddressSchema.STR_TYPE_POSTALCODE.getField()))
		{
			return AddressSchema.STR_TYPE_POSTALCODE;
		}

		return null;
	}
}
