/*
 * Upper-cases every token's text in place, one Unicode code point at a time, so a surrogate pair
 * is converted as one character; no token is added or dropped.
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.CharacterUtils;
import org.apache.lucene.util.Version;

/**
 * Upper-cases each token, code point by code point (the counterpart of Lucene's LowerCaseFilter).
 */
public final class UpperCaseFilter extends TokenFilter
{
    private final CharacterUtils charUtils;
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    public UpperCaseFilter(Version matchVersion, TokenStream in)
    {
        super(in);
        // The match version selects how code points are read from the term buffer.
        charUtils = CharacterUtils.getInstance(matchVersion);
    }

    @Override
    public boolean incrementToken() throws IOException
    {
        if (input.incrementToken())
        {
            final char[] buffer = termAtt.buffer();
            final int length = termAtt.length();
            for (int i = 0; i < length;)
            {
                // Each upper-cased code point is written back at i, and i advances by the chars
                // written (1 or 2); the term length is never changed.
                i += Character.toChars(Character.toUpperCase(charUtils.codePointAt(buffer, i, length)), buffer, i);
            }
            return true;
        }
        return false;
    }
}
