/*
 * Character tokenizer that breaks at spaces and at brackets, comma, slash, backslash, pipe,
 * quotes, asterisk and dot, but not at hyphens, so "12-14" stays one token.
 */
package com.fenvovel.onebox.parser.analyzer;

import java.io.Reader;
import java.util.Arrays;

import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.util.Version;

public final class PoiDoorStreetTokenizer extends CharTokenizer {

    // utf-8 code for representation
    private static final int[] specialChars = new int[] {'(', ')', ',', '\\', '|', '"', '*', '.', '\'', '/', ' '};

    static {
        Arrays.sort(specialChars);
    }

    public PoiDoorStreetTokenizer(Version matchVersion, Reader reader) {
        super(matchVersion, reader);
    }

    @Override
    protected boolean isTokenChar(int codePoint) {
        // binarySearch needs the sorted array; a negative result marks a token character.
        int idx = Arrays.binarySearch(specialChars, codePoint);
        return idx < 0 ? true : false;
    }
}
