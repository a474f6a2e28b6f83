/*
 * Names the address parts a tagged query can target.
 */
package com.fenvovel.address.common.requester;

public enum QueryAttribute {
    FIRST_LINE, LAST_LINE, HOUSE_NUMBER, SUB_SUITE, STREET, CROSS_STREET, SUB_LOCALITY, CITY, COUNTY, STATE, POSTAL_CODE, COUNTRY, ALL;
}
