/*
 * Word categories for admin-name tags; ranking keeps or drops tokens by these.
 */
package com.fenvovel.search.knowledge.admin.tag;

public enum AdminTagType {
    MAIN_WORD,
    ARTICLE,
    PREFIX,
    SUFFIX,
    ADJECTIVE,
    CONJUCTION,
    PREPOSITION,
    OTHERS,
    DIRECTION, NUMERIC
}
