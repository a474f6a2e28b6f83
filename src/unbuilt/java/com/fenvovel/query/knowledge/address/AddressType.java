/*
 * Address part kinds used for tags, with UNKNOWN for unmapped types.
 */
package com.fenvovel.query.knowledge.address;

public enum AddressType {
	CITY, STATE, COUNTY, POSTALCODE, COUNTRY, PREPOSITION, LOCALITY, LOCALITY_CITY, UNKNOWN 

}
