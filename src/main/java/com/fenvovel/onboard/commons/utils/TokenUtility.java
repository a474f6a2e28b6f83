/*
 * Runs text through a Lucene Analyzer and collects the emitted terms, either as plain strings or
 * as Token objects that also carry each term's start and end character offsets in the input. The
 * field name is passed to the analyzer so per-field analysis applies.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.query.knowledge.address.multifield.Token;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class TokenUtility
{

    /**
     * Owns the stream it creates and closes it after all terms are collected.
     */
    public static List<String> getTokens(String field, String text, Analyzer analyzer) throws IOException
    {
        TokenStream ts = analyzer.tokenStream(field, new StringReader(text));
        List<String> result = getTokens(ts);
        ts.close();
        return result;
    }

    /**
     * Resets the stream before reading, as Lucene requires, but does not close it, so closing
     * stays with the caller. The term attribute is fetched once and refilled on each
     * incrementToken.
     */
    public static List<String> getTokens(TokenStream ts) throws IOException
    {
        List<String> tokens = new ArrayList<String>();
        CharTermAttribute termAttr = ts.getAttribute(CharTermAttribute.class);
        ts.reset();
        while (ts.incrementToken())
        {
            tokens.add(termAttr.toString());
        }
        return tokens;
    }

    /**
     * Offsets index into text; with a whitespace analyzer, "main st" gives (main,0,4) and
     * (st,5,7).
     */
    public static List<Token> getStructuredTokens(String field, String text, Analyzer analyzer) throws IOException
    {
        TokenStream ts = analyzer.tokenStream(field, new StringReader(text));
        List<Token> tokens = new ArrayList<Token>();
        CharTermAttribute termAttr = ts.getAttribute(CharTermAttribute.class);
        OffsetAttribute offS = ts.getAttribute(OffsetAttribute.class);
        ts.reset();
        while (ts.incrementToken())
        {
            tokens.add(new Token(termAttr.toString(), offS.startOffset(), offS.endOffset()));
        }
        ts.close();
        return tokens;
    }
}
