package com.fenvovel.onboard.search.wordsuggestion.datatype;

/**
 * match type of word suggestion
 */
public enum WordMatchType {
    /**
     * Public match type. WSMatchType.toWordMatchType maps every other internal type to PREFIX.
     */
    PREFIX,
    NEXT_WORD,
}
