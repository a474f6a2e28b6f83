package com.fenvovel.address.common.datatype;

/**
 * Kinds of custom (customer configured) alias sets: aliases of street prefix types and of street
 * suffix types. The names are those written in the geocoding configuration.
 */
public enum CustomAliasType {
    STREET_PREFIX_TYPE,
    STREET_SUFFIX_TYPE
}
