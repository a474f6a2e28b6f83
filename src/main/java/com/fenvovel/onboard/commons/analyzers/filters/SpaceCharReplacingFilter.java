package com.fenvovel.onboard.commons.analyzers.filters;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * TokenFilter that replaces any contiguous spaces with a single space char. (Note:'\t'|'\r' will be replaced too)
 */
public class SpaceCharReplacingFilter extends TokenFilter
{

    protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    public SpaceCharReplacingFilter(TokenStream input)
    {
        super(input);
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        if (input.incrementToken())
        {
            // Token count and offsets are unchanged; only the term text is rewritten.
            String normalized = replaceSpace(termAtt);
            CharTermAttribute attr = termAtt;
            attr.setEmpty().append(normalized);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * replace contiguous whitespace with a single space.
     *
     * @param input
     *
     * @return
     */
    private static String replaceSpace(CharTermAttribute input)
    {
        String text = input.toString();
        // \s covers space, tab, newline, CR, form feed and vertical tab, so "a \t b" becomes "a
        // b". A run at the start or end becomes one space and is not removed.
        return text.replaceAll("\\s+", " ");
    }

}
