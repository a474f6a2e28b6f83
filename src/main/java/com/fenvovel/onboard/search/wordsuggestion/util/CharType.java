/*
 * Classifies one char: space characters and delimiter punctuation count as SPACE, other
 * punctuation as PUNCTUATION, and everything else as CHARACTER.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

public enum CharType {
    CHARACTER, //includes chinese, japanese, alpha, digital, korean
    SPACE,
    PUNCTUATION;

    public static CharType getCharType(char ch) {
        if (Character.isSpaceChar(ch))
            return SPACE;

        if (PunctuationUtil.isPunctuationChar(ch)) {
            if (PunctuationUtil.isDelimiter(ch))
                return SPACE;
            return PUNCTUATION;
        }

        return CHARACTER;
    }
}
