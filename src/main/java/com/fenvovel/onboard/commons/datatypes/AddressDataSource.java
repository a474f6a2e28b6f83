package com.fenvovel.onboard.commons.datatypes;

/**
 * The source of the address record.
 *
 */
public enum AddressDataSource {
    /**
     * ordinal() and compareTo follow this declaration order.
     */
    HERE_ADDRESS_POINT,
    HERE_ADDRESS_RANGE,
    HERE_RICH_ZIPCODE,
    HERE_RICH_ZIPCODE_LAT,
    HERE_NEIGHBORHOOD
}
