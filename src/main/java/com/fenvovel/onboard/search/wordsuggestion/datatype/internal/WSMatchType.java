/*
 * Lists the internal match outcomes and reduces them to the public WordMatchType.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.search.wordsuggestion.datatype.WordMatchType;

/**
 * Different match rule types
 */
public enum WSMatchType {
    MISMATCH,
    PREFIX,
    NEXT_WORD,
    EMPTY_INPUT,
    EXACT,
    WORD_PREFIX,
    CONTAIN;
    public static WordMatchType toWordMatchType(WSMatchType matchType) {
        switch (matchType) {
            case PREFIX:
                return WordMatchType.PREFIX;
            case NEXT_WORD:
                return WordMatchType.NEXT_WORD;
            // MISMATCH, EMPTY_INPUT, EXACT, WORD_PREFIX and CONTAIN have no public counterpart and
            // are all reported as PREFIX.
            default:
                return WordMatchType.PREFIX;
        }
    }
}
