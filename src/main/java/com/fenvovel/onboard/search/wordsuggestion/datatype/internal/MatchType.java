/*
 * Enumerates the match kinds stored in NameCandidate, which defaults to MISMATCH, and gives an
 * equality predicate for each value except NEXT_WORD.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

public enum MatchType {
    MISMATCH,
    PREFIX,
    NEXT_WORD,
    EMPTY_INPUT,
    EXACT,
    WORD_PREFIX,
    CONTAIN;

    public boolean isMismatch(){
        return equals(MISMATCH);
    }

    public boolean isPrefix(){
        return equals(PREFIX);
    }

    public boolean isEmptyInput(){
        return equals(EMPTY_INPUT);
    }

    public boolean isExact(){
        return equals(EXACT);
    }

    public boolean isWordPrefix(){
        return equals(WORD_PREFIX);
    }

    public boolean isContain(){
        return equals(CONTAIN);
    }
}
