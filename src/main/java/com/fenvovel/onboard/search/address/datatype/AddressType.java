/*
 * Lists administrative and street address types, each with a numeric rank. parse maps an index
 * type text to a constant, getSearchType maps a constant to a request search type, and isAdmin
 * separates administrative types from streets and unknowns.
 */
package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.lucene.core.schema.AddressSchema;

/**
 * 
 * The enum of administration type. It holds a rank value for each type.
 * 
 */
public enum AddressType {

  // for KOR admin level, old address
  KOR_OLD_ADDRESS(420),

  NEIGHBOURHOOD(410),

  LOCALITY(500),

  CITY(310), TOP_CITY(300), SALVAGE_CITY(320),

  STREET(700),

  ZIP(600),

  STATE(200),

  CROSS_STREET(800),

  COUNTY(400),

  UNKNOWN(900),

  COUNTRY(100),

  SALVAGE_LOCALITY(510);

  /**
   * The ranks rise from COUNTRY at 100 through STATE, the city group and LOCALITY to STREET at
   * 700, CROSS_STREET at 800 and UNKNOWN at 900. CITY, TOP_CITY and SALVAGE_CITY share the 300
   * band.
   */
  int rank;

  AddressType(int rank)
  {
    this.rank = rank;
  }

  public int getRank()
  {
    return this.rank;
  }

  /**
   * 
   * Parse the text value into enum type.
   * 
   * @param text
   *          : input address type text value.
   * @return the enum value of {@link AddressType}
   */
  public static AddressType parse(String text)
  {
    // Checks the values in order, ignoring case, and returns on the first match. A null or
    // unmatched text falls through to UNKNOWN. No branch yields TOP_CITY or COUNTRY, so parse
    // never returns them.
    if (AddressSchema.STR_TYPE_CITY.getField().equalsIgnoreCase(text))
      return CITY;
    if (AddressSchema.STR_TYPE_SALVAGE_CITY.getField().equalsIgnoreCase(text))
      return SALVAGE_CITY;
    if (AddressSchema.STR_TYPE_COUNTY.getField().equalsIgnoreCase(text))
      return COUNTY;
    if (AddressSchema.STR_TYPE_STATE.getField().equalsIgnoreCase(text))
      return STATE;
    if (AddressSchema.STR_TYPE_LOCALITY.getField().equalsIgnoreCase(text))
      return LOCALITY;
    if (AddressSchema.STR_TYPE_KOR_OLD_ADDRESS.getField().equalsIgnoreCase(text))
      return KOR_OLD_ADDRESS;
    if (AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField().equalsIgnoreCase(text))
      return SALVAGE_LOCALITY;
    if (AddressSchema.STR_TYPE_STREET.getField().equalsIgnoreCase(text))
      return STREET;
    // The plain, rich and rich-lat postal code types all map to the single ZIP constant.
    if (AddressSchema.STR_TYPE_POSTALCODE.getField().equalsIgnoreCase(text))
      return ZIP;
    if (AddressSchema.STR_TYPE_RICH_POSTALCODE.getField().equalsIgnoreCase(text))
      return ZIP;
    if (AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT.getField().equalsIgnoreCase(text))
      return ZIP;
    // Cross streets are matched against the indexed cross-street field value, not a type value.
    if (AddressSchema.STR_INDEXED_XSTREET.getField().equalsIgnoreCase(text))
      return CROSS_STREET;
    if (AddressSchema.STR_TYPE_NEIGHBOURHOOD.getField().equalsIgnoreCase(text))
      return NEIGHBOURHOOD;
    return UNKNOWN;

  }

  public static GeoCodingRequest.SearchType getSearchType(AddressType addressType)
  {
    // Switching on a null argument throws NullPointerException. UNKNOWN, and any constant without
    // its own case, reaches the default branch.
    switch (addressType) {
      case NEIGHBOURHOOD:
        return GeoCodingRequest.SearchType.NEIGHBOURHOOD;
      case LOCALITY:
      case SALVAGE_LOCALITY:
        return GeoCodingRequest.SearchType.LOCALITY;
      case KOR_OLD_ADDRESS:
        return GeoCodingRequest.SearchType.KOR_OLD_ADDRESS;
      case CITY:
      case TOP_CITY:
      case SALVAGE_CITY:
        return GeoCodingRequest.SearchType.CITY;
      case ZIP:
        return GeoCodingRequest.SearchType.ZIP;
      case STATE:
        return GeoCodingRequest.SearchType.STATE;
      case STREET:
        return GeoCodingRequest.SearchType.STREET;
      case CROSS_STREET:
        return GeoCodingRequest.SearchType.XSTREET;
      case COUNTY:
        return GeoCodingRequest.SearchType.COUNTY;
      case COUNTRY:
        return GeoCodingRequest.SearchType.COUNTRY;
      default:
        return GeoCodingRequest.SearchType.UNKNOWN;
    }
  }

  /**
   * Every type except UNKNOWN, STREET and CROSS_STREET counts as an administrative type, so ZIP
   * and TOP_CITY return true.
   */
  public static boolean isAdmin(AddressType addressType)
  {
    return addressType != UNKNOWN && addressType != STREET && addressType != CROSS_STREET;
  }
}
