package com.fenvovel.onboard.commons.analyzers.filters;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Keeps only the letters, digits and white space of each token (a keyword token of several words
 * keeps its word breaks). The token stays in the stream even when nothing is left of it.
 */
public class NonAlphaNumberFilter extends TokenFilter
{
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    public NonAlphaNumberFilter(TokenStream input)
    {
        super(input);
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        if (!input.incrementToken())
            return false;

        char[] buffer = termAtt.buffer();
        int length = termAtt.length();
        int upto = 0;
        for (int i = 0; i < length; i++)
        {
            if (Character.isLetterOrDigit(buffer[i]) || Character.isWhitespace(buffer[i]))
                buffer[upto++] = buffer[i];
        }
        termAtt.setLength(upto);
        return true;
    }
}
