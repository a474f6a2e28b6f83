/*
 * Place kinds a query can resolve to; each name also appears in TokenType.
 */
package com.fenvovel.query.knowledge.place;

public enum PlaceType {
    CATEGORY,
    LANDMARK,
    TOP_BRAND,
    TOP_QUERY
}
