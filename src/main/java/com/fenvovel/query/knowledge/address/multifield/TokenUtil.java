/*
 * Splits text on whitespace with Lucene's WhitespaceTokenizer and returns the token strings
 * through TokenUtility.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.onboard.commons.utils.TokenUtility;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.util.Version;

public class TokenUtil {

    /**
     * Private so the class is never instantiated; it offers only a static method.
     */
    private TokenUtil() {
    }

    public static List<String> getWhitespaceTokens(String text) throws IOException {
        return TokenUtility.getTokens(new Analyzer.TokenStreamComponents(new WhitespaceTokenizer(Version.LUCENE_45,
                new StringReader(text))).getTokenStream());
    }
}
