/*
 * Classifies an address result as an admin level, a street or a cross street. It parses that class
 * from index type names, maps it to a GeoCodingRequest search type, and tells admin levels apart
 * from streets.
 */
package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest.SearchType;

/**
 * Type of an address: admin levels (city, zip, state, county, country etc.), street or cross street.
 * 
 */
public enum AddressType {
	LOCALITY, CITY, TOP_CITY, SALVAGE_CITY, STREET, ZIP, STATE, CROSS_STREET, COUNTY, UNKNOWN, COUNTRY, SALVAGE_LOCALITY;
	/**
	 * Matches type against the field names from AddressSchema, ignoring case. Three postal-code
	 * fields all give ZIP, and any text that matches none, null included, gives UNKNOWN. parse
	 * never returns TOP_CITY, CROSS_STREET or COUNTRY.
	 */
	public static AddressType parse(String type) {
		if (AddressSchema.STR_TYPE_CITY.getField().equalsIgnoreCase(type)) {
			return CITY;
		} else if (AddressSchema.STR_TYPE_SALVAGE_CITY.getField().equalsIgnoreCase(type)) {
			return SALVAGE_CITY;
		} else if (AddressSchema.STR_TYPE_COUNTY.getField().equalsIgnoreCase(type)) {
			return COUNTY;
		} else if (AddressSchema.STR_TYPE_STATE.getField().equalsIgnoreCase(type)) {
			return STATE;
		} else if (AddressSchema.STR_TYPE_LOCALITY.getField().equalsIgnoreCase(type)) {
			return LOCALITY;
		} else if (AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField().equalsIgnoreCase(type)) {
			return SALVAGE_LOCALITY;
		} else if (AddressSchema.STR_TYPE_STREET.getField().equalsIgnoreCase(type)) {
			return STREET;
		} else if (AddressSchema.STR_TYPE_POSTALCODE.getField().equalsIgnoreCase(type)) {
			return ZIP;
		} else if (AddressSchema.STR_TYPE_RICH_POSTALCODE.getField().equalsIgnoreCase(type)) {
			return ZIP;
		} else if (AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT.getField().equalsIgnoreCase(type)) {
			return ZIP;
		} else {
			return UNKNOWN;
		}
	}
	
	
	public static SearchType getSearchType(AddressType type) {
	    // Salvage and top variants collapse into their base search type: LOCALITY and
	    // SALVAGE_LOCALITY both give LOCALITY, and CITY, SALVAGE_CITY and TOP_CITY give CITY.
	    // UNKNOWN falls to the default.
	    switch (type) {
        case LOCALITY:
        case SALVAGE_LOCALITY:
            return SearchType.LOCALITY;
        case CITY:
        case SALVAGE_CITY:
        case TOP_CITY:
            return SearchType.CITY;
        case ZIP:
            return SearchType.ZIP;
        case STATE:
            return SearchType.STATE;
        case STREET:
            return SearchType.STREET;
        case CROSS_STREET:
            return SearchType.XSTREET;
        case COUNTY:
            return SearchType.COUNTY;
        case COUNTRY:
            return SearchType.COUNTRY;
        default:
            return SearchType.UNKNOWN;
        }
	}
	
	/**
	 * Every value other than UNKNOWN, STREET and CROSS_STREET counts as admin, so ZIP, COUNTRY and
	 * both salvage types do too.
	 */
	public static boolean isAdmin(AddressType addressType) {
	    return addressType != UNKNOWN && addressType != STREET && addressType != CROSS_STREET;
	}
}
