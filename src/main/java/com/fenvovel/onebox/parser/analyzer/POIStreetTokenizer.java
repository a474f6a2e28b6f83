/*
 * Character tokenizer that treats only the plain space and the comma as separators, so dots,
 * hyphens, tabs and all other code points stay inside tokens.
 */
package com.fenvovel.onebox.parser.analyzer;

import java.io.Reader;
import java.util.Arrays;

import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.util.Version;

public final class POIStreetTokenizer extends CharTokenizer {

    // utf-8 code for representation
    private static final int[] specialChars = new int[] {' ', ','};

    static {
        Arrays.sort(specialChars);
    }

    public POIStreetTokenizer(Version matchVersion, Reader reader) {
        super(matchVersion, reader);
    }

    @Override
    protected boolean isTokenChar(int codePoint) {
        // A negative result from binarySearch means the code point is not a separator; the search
        // needs the array sorted by the static block.
        int idx = Arrays.binarySearch(specialChars, codePoint);
        return idx < 0 ? true : false;
    }
}
