/*
 * Lists three distance categories for an auto-suggest result: none, far away and nearby.
 */
package com.fenvovel.query.knowledge.api.autosuggest;

public enum AutoSuggestDistance {
    NONE, FARAWAY, NEARBY;
}
