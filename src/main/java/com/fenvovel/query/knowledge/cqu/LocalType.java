/*
 * Four location type constants, the last being UNKNOWN.
 */
package com.fenvovel.query.knowledge.cqu;

public enum LocalType {
    LOCAL, CURRENT_COUNTRY, FARAWAY_COUNTRY, UNKNOWN
}
