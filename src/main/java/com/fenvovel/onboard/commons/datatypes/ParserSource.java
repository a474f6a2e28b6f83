/*
 * Lists the sources a parsed value can come from, with UNKNOWN as a catch-all.
 */
package com.fenvovel.onboard.commons.datatypes;

public enum ParserSource {
    USER_INPUT, GEO_DICT, KNOWLEDGE, POI_INDEX, ADMIN_INDEX, ADDRESS_INDEX, P13N, UNKNOWN

}
