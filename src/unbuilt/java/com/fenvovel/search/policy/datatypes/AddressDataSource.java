/*
 * Lists the address data sources that DataSourceConfig entries in Policy can name.
 */
package com.fenvovel.search.policy.datatypes;

public enum  AddressDataSource {
    HERE_ADDRESS_POINT,
    HERE_ADDRESS_RANGE_ACTUAL,
    HERE_RICH_ZIPCODE,
    HERE_RICH_ZIPCODE_LAT,
    HERE_NEIGHBORHOOD
}
