/*
 * Runs text through an analyzer and returns each emitted term as a string, in stream order. The
 * public method opens the stream for one field and closes it once the private loop has read every
 * token.
 */
package com.fenvovel.unifiedsearch.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class TokenUtility
{

    public static List<String> getTokens(String fieldName, String text, Analyzer analyzer) throws IOException
    {

        TokenStream stream = analyzer.tokenStream(fieldName, new StringReader(text));

        List<String> tokens = getTokens(stream);

        stream.close();

        return tokens;

    }

    private static List<String> getTokens(TokenStream stream) throws IOException
    {
        List<String> list = new ArrayList<String>();

        // The attribute instance is reused for each token, so its text is turned into a new String
        // on each step.
        CharTermAttribute term = stream.getAttribute(CharTermAttribute.class);

        // The stream must be reset before the first incrementToken call, as the token stream
        // contract requires.
        stream.reset();

        while (stream.incrementToken())
            list.add(term.toString());

        return list;
    }

}
