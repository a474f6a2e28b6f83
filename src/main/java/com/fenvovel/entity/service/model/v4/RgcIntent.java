/*
 * Seven constants, in the order STREET, LOCALITY, CITY, ZIP, COUNTY, STATE, COUNTRY.
 */
package com.fenvovel.entity.service.model.v4;

public enum RgcIntent {
    STREET, LOCALITY, CITY, ZIP, COUNTY, STATE, COUNTRY
}
