package com.fenvovel.query.knowledge.api.autosuggest;

/**
 * the type of suggestion
 */

public enum KnowledgeSuggestionType {
    /**
     * Constants take their ordinal() and values() order from where they are declared, so inserting
     * or reordering entries shifts them for any code that relies on them.
     */
    NEARBY_CITY,
    NEARBY_ZIP,
    FARAWAY_CITY,
    FARAWAY_FULL_ZIP,
    NEARBY_POPULAR_CITY,
    POPULAR_CITY,
    POPULAR_COUNTY,
    POPULAR_ADMIN,
    LOCAL_ADMIN,
    GLOBAL_ADMIN,
    FARAWAY_POPULAR_CITY,
    NEARBY_AIRPORT,
    NATIONAL_AIRPORT,
    NATIONAL_LANDMARK,

    //for poi suggests
    NEARBY_POPULAR_POI,
    FARAWAY_POPULAR_POI,
    TOPBRAND,

    //city zip
    NEARBY_CITY_ZIP,

    //city state
    CITY_STATE,

    //city country
    CITY_COUNTRY,

    //land's local admin
    LOCAL_STATE,

    //landmark
    FARAWAY_NATIONAL_LANDMARK,
    NEARBY_NATIONAL_LANDMARK,

    //airport
    FARAWAY_AIRPORT,
    FARAWAY_NATIONAL_AIRPORT,
    NEARBY_NATIONAL_AIRPORT

}
