package com.fenvovel.search.policy.datatypes;

/**
 * Describes address data source definition.
 *
 */
public enum AddressDataSource {

    /**
     * Indicates address data source is get from here, includes point address,
     * but without address range
     */
    HERE_ADDRESS_POINT,
    /**
     * Indicates address data source is get from here, only includes address
     * range.
     */
    HERE_ADDRESS_RANGE,
    /**
     * Indicates address data source is get from here rich zipcode
     */
    HERE_RICH_ZIPCODE,
    /**
     * Indicates address data source is get from here rich zipcode with lat lng
     */
    HERE_RICH_ZIPCODE_LAT,
    /**
     * Indicates address data source is get from here rich neighborhood
     */
    HERE_NEIGHBORHOOD;
}
