/*
 * Used as the source tokenizer by KnowledgeAnalyzer and SpecialCharTokenizerFactory. Only the
 * plain space counts as whitespace here, so tabs and newlines stay inside tokens.
 */
package com.fenvovel.onebox.parser.analyzer;

import java.io.Reader;
import java.util.Arrays;

import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.util.Version;

/**
 * Word delimiter: whitespace, comma and dot.
 */
public final class SpecialCharTokenizer extends CharTokenizer {

    // utf-8 code for representation
    private static final int[] specialChars = new int[] {' ', ',', '.'};

    static {
        Arrays.sort(specialChars);
    }

    public SpecialCharTokenizer(Version matchVersion, Reader reader) {
        super(matchVersion, reader);
    }

    @Override
    protected boolean isTokenChar(int codePoint) {
        // A negative result from binarySearch means the code point is absent from the sorted array
        // and belongs to a token.
        int idx = Arrays.binarySearch(specialChars, codePoint);
        return idx < 0 ? true : false;
    }
}
