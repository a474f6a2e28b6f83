/*
 * Kinds of token a query part can be tagged as, grouped by the comments below into default
 * (place), admin, address and street parts.
 */
package com.fenvovel.query.knowledge.parser;

public enum TokenType {
    /**
     * default part
     */
    CATEGORY,

    LANDMARK,

    POI_NAME,

    TOP_BRAND,

    TOP_QUERY,

    /**
     * admin part
     */
    CITY,

    STATE,

    COUNTY,

    POSTALCODE,

    COUNTRY,

    PREPOSITION,

    LOCALITY,

    LOCALITY_CITY,

    /**
     * address part
     */
    SUB_BUILDING,

    DOOR,

    DOOR_INDICATOR,

    UNKNOWN,

    /**
     * street part
     */
    STREET_PREFIX,

    STREET_NAME,

    STREET_SUFFIX,

    DIRECTION;
}
