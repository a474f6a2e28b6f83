/*
 * Lists the kinds of address field and query attribute the code can name, from whole address parts
 * such as door, street and city down to coordinates, distance and door or street subparts.
 */
package com.fenvovel.address.common.datatype;

public enum AddressAttribute
{
    ID,
    LANGUAGE,
    COUNTRY,
    DOOR,
    UNIT_NAME,
    STREET,
    CROSS_STREET_MARK,
    CROSS_STREET,
    STATE,
    COUNTY,
    CITY,
    LOCALITY,
    SUBLOCALITY,
    NEIGHBORHOOD,
    POSTAL_CODE,
    ALIAS,
    
    TYPE,
    LAT,
    LON,
    ALL,
    SIMPLE_VALUE, // No complex logic, for example, city.
    DISTANCE,
    ADMIN_POPULATION,
    LATLON,
    BODY,
    
    DOOR_PRE,
    DOOR_SUF,
    DOOR_SUB,
    DOOR_CONJUNCTION,
    STREET_DIR,
    STREET_TYPE,
    STREET_ORDINAL,
    ADMIN_DIR,
    ADMIN_SUF,
    UNKNOWN,
    ADDRESS_TYPE,
    UN_DEFINE
}
