/*
 * Names the address search policies in two forms. The string constants are what GeoCodedAddress
 * compares its policy field against. The Policy enum has the same names plus ADDRESS_NO_RESULT,
 * which has no string constant.
 */
package com.fenvovel.onboard.search.address.datatype;

public class AddressSearchPolicy {
	public static final String POLICY_ADDRESS_EXACT = "ADDRESS_EXACT";
	public static final String POLICY_ADDRESS_BODY_EXACT = "ADDRESS_BODY_EXACT";
	public static final String POLICY_ADDRESS_PART_EXACT = "ADDRESS_PART_EXACT";
	public static final String POLICY_ADDRESS_IN_STATE = "ADDRESS_IN_STATE";
	public static final String POLICY_ADDRESS_NEARBY_CITY = "ADDRESS_NEARBY_CITY";
	public static final String POLICY_ADDRESS_NEARBY_ZIP = "ADDRESS_NEARBY_ZIP";
	public static final String POLICY_ADDRESS_NEARBY_ANCHORPOINT = "ADDRESS_NEARBY_ANCHORPOINT";
	public static final String POLICY_ADDRESS_PREFIX = "ADDRESS_PREFIX";
	public static final String POLICY_ADDRESS_FUZZY = "ADDRESS_FUZZY";
	public static final String POLICY_ADDRESS_STREET_GRAM_FUZZY = "ADDRESS_STREET_GRAM_FUZZY";
	
	/**
	 * Declaration order differs from the constants above, so ordinal() and compareTo follow this
	 * list, not theirs.
	 */
	public enum Policy{
	    ADDRESS_EXACT,
	    ADDRESS_IN_STATE,
	    ADDRESS_BODY_EXACT,
	    ADDRESS_PART_EXACT,
	    ADDRESS_PREFIX,
	    ADDRESS_FUZZY,
	    ADDRESS_NEARBY_CITY,
	    ADDRESS_NEARBY_ZIP,
	    ADDRESS_NEARBY_ANCHORPOINT,
	    ADDRESS_STREET_GRAM_FUZZY,
	    ADDRESS_NO_RESULT
	}
}
