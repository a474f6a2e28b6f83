/*
 * Field-name constants for the POI index; every value in the class is distinct, so no two
 * constants address the same field. Several values match the category schema (CATEGORY_ID, ALIAS,
 * PARENT_ID) and the chain schema (CHAIN_ID), so those fields carry one name across the indexes.
 */
package com.fenvovel.onboard.index.places.poi;

public class PoiIndexSchema {
	// POI store
	public static final String STORE_NAME = "NAME";
	public static final String OFFICIAL_NAME = "OFFICIAL_NAME";
	public static final String STORE_OFFICIAL_LANGUAGE = "OFFICIAL_LANG";
	/**
	 * NAME_WORDGRAM_MULTILANG begins with NAME_WORDGRAM's value, so a prefix match on
	 * NAME_WORDGRAM would catch both fields.
	 */
	public static final String INDEX_NAME_WORDGRAM = "NAME_WORDGRAM";
	public static final String INDEX_NAME_WORDGRAM_MULTILANG = "NAME_WORDGRAM_MULTILANG";
	public static final String INDEX_NAME_TRIGRAM = "NAME_TRIGRAM";
	public static final String INDEX_BRANDTAG = "BRANDTAG";
	public static final String INDEX_STORE_CHAIN_ID = "CHAIN_ID";
	/**
	 * The POI's own id lives under the bare value ID, apart from CHAIN_ID and CATEGORY_ID.
	 */
	public static final String INDEX_STORE_ID = "ID";
	public static final String INDEX_CATEGORY_ID = "CATEGORY_ID";
	/**
	 * The _GATHER values differ from CATEGORY_ID and from the category schema's CHILD_ID, so they
	 * never clash with those fields.
	 */
	public static final String CATEGORY_ID_GATHER = "CATEGORY_ID_GATHER";
	public static final String CHILD_ID_GATHER = "CHILD_ID_GATHER";
	public static final String STORE_LAT = "LATITUDE";
	public static final String STORE_LON = "LONGITUDE";
	/**
	 * A second coordinate pair with its own NAV_ values, held apart from LATITUDE and LONGITUDE.
	 */
	public static final String STORE_NAV_LAT = "NAV_LATITUDE";
	public static final String STORE_NAV_LON = "NAV_LONGITUDE";
	
	public static final String INDEX_STORE_DOOR = "DOOR";
	public static final String INDEX_STORE_STREET = "STREET";
	
	/**
	 * Door and street each have three fields: DOOR and STREET above, plus these NAV_ and DIS_
	 * variants under their own values.
	 */
	public static final String STORE_NAV_DOOR = "NAV_DOOR";
	public static final String STORE_DIS_DOOR = "DIS_DOOR";
	public static final String STORE_NAV_STREET = "NAV_STREET";
	public static final String STORE_DIS_STREET = "DIS_STREET";
	public static final String INDEX_STORE_CITY = "CITY";
	public static final String INDEX_STORE_STATE = "STATE";
    public static final String INDEX_STORE_COUNTY = "COUNTY";
    public static final String INDEX_STORE_BUILD_UP = "BUILD_UP";
	public static final String STORE_COUNTRY = "COUNTRY";
	public static final String INDEX_STORE_POSTALCODE = "POSTALCODE";
	public static final String INDEX_STORE_IMPORTANCE = "IMPORTANCE";
	
	public static final String INDEX_ALIAS = "ALIAS";
	
	public static final String INDEX_NAME_EXACT = "NAME_EXACT";
	public static final String INDEX_METAPHONE = "METAPHONE";
	
	/** detect acronym query */
	public static final String INDEX_ACRONYM = "ACRONYM";
	/**
	 * ACRONYM_WORDGRAM uses the same _WORDGRAM suffix as NAME_WORDGRAM and the chain schema's
	 * TAGS_WORDGRAM.
	 */
	public static final String INDEX_ACRONYM_WORDGRAM = "ACRONYM_WORDGRAM";
	
	/** store phone number */
	public static final String STORE_PHONE_NUMBER = "PHONE_NUMBER";
    public static final String STORE_ENCODED_PHONE = "ENCODED_PHONE";
	
	/** Airport code */
	public static final String STORE_AIRPORT_CODE = "AIRPORT_CODE";
	
	/** Parent id */
	public static final String STORE_PARENT_ID = "PARENT_ID";
    
    /** add Brand Icon */
    public static final String STORE_BRAND_ICON = "BRAND_ICON";
    
    /** add POI Priority */
    public static final String STORE_PRIORITY = "PRIORITY";
    
    /** add POI website and email */
    public static final String STORE_WEBSITE = "WEBSITE";
    public static final String STORE_EMAIL = "EMAIL";
    
    
    /** add PV_ID and VENDOR_ID */
    public static final String STORE_PV_ID = "PV_ID";
    public static final String STORE_VENDOR_ID = "VENDOR_ID";
    
    /** add VENDOR_CODE */
    public static final String INDEX_VENDOR_CODE = "VENDOR_CODE_INDEX";
    /**
     * The _INDEX and _STORE suffixes keep the two vendor code fields apart; dropping either would
     * make both constants name one field.
     */
    public static final String STORE_VENDOR_CODE = "VENDOR_CODE_STORE";

    /** add Michelin attributes */
    public static final String STORE_MICHELIN_ATTRIBUTES = "MICHELIN_ATTRIBUTES";
    
    /** add WCITY attributes */
    public static final String STORE_WCITY_ATTRIBUTES = "WCITY_ATTRIBUTES";

    /** add AutoNavi rich attribute */
    public static final String STORE_AUTO_NAVI_RICH_ATTRIBUTES = "AN_RICH_";
    
    /** add LP rich attributes */
    public static final String STORE_LP_ATTR_OPEN_HOUR = "LP_ATTR_OPEN_HOUR";
    /**
     * With LP_ATTR_OPEN_HOUR above, six fields share the LP_ATTR_ prefix, so matching that prefix
     * at the start of a field name finds all of them.
     */
    public static final String STORE_LP_ATTR_SUMMARY_REVIEW = "LP_ATTR_SUMMARY_REVIEW";
    public static final String STORE_LP_ATTR_FULL_REVIEW = "LP_ATTR_FULL_REVIEW";
    public static final String STORE_LP_ATTR_PRICE_CATEGORY = "LP_ATTR_PRICE_CATEGORY";
    public static final String STORE_LP_ATTR_KEY_WORD = "LP_ATTR_KEY_WORD";
    public static final String STORE_LP_ATTR_24_HOUR = "LP_ATTR_24_HOUR";

    /** add GEO hash */
    public static final String GEOHASH = "GEOHASH";

    

}
