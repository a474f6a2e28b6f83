/*
 * Lists the labels, such as city, postal code or street suffix, that a parsed query token can
 * carry.
 */
package com.fenvovel.search.commons.parser;

public enum TokenType 
{	
	CATEGORY,
	LANDMARK,
	INTERCHANGE,
	POI_NAME,
	TOP_BRAND,
	TOP_QUERY,
	CITY,
	STATE,
	COUNTY,
	POSTALCODE,
	COUNTRY,
	PREPOSITION,
	LOCALITY,
	LOCALITY_CITY,
	SUB_BUILDING,
	DOOR,
	DOOR_INDICATOR,
	UNKNOWN,
	STREET_PREFIX,
	STREET_NAME,
	STREET_SUFFIX,
	DIRECTION;
}
