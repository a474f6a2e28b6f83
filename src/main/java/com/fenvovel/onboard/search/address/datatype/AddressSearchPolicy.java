/*
 * Holds the names of address search policies in two forms: plain string constants and a matching
 * enum. Each string's value is spelled the same as its enum constant, so Policy.valueOf on any of
 * those strings returns the matching constant.
 */
package com.fenvovel.onboard.search.address.datatype;

/**
 * Used to store the Policy Name defined in Onboard
 *
 */
public class AddressSearchPolicy
{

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
  public static final String POLICY_ADDRESS_XSTREET_BODY_PREFIX = "ADDRESS_XSTREET_BODY_PREFIX";

  /**
   * Has one more member than the string constants: ADDRESS_NO_RESULT has no string form. Any code
   * that starts from the strings therefore never reaches it.
   */
  public static enum Policy
  {
    ADDRESS_EXACT, ADDRESS_IN_STATE, ADDRESS_BODY_EXACT, ADDRESS_PART_EXACT, ADDRESS_PREFIX, ADDRESS_FUZZY, ADDRESS_NEARBY_CITY, ADDRESS_NEARBY_ZIP, ADDRESS_NEARBY_ANCHORPOINT, ADDRESS_STREET_GRAM_FUZZY, ADDRESS_NO_RESULT, ADDRESS_XSTREET_BODY_PREFIX
  }
}
