/*
 * Removes every hyphen, ASCII apostrophe and right single quotation mark U+2019 from each token's
 * text. Tokens are never dropped, even when nothing is left of them: "Ali'nin" becomes "Alinin",
 * and "-" becomes an empty token.
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * TokenFilter that removes
 * -
 * '
 * ’
 * three charaters,
 */
public class TurkishDashSymbolFilter extends TokenFilter
{

    protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    public TurkishDashSymbolFilter(TokenStream input)
    {
        super(input);
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        if (input.incrementToken())
        {
            String normalized = normalize(termAtt);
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
     * remove dash and apostrophe characters, if any.
     *
     * @param input
     *
     * @return
     */
    private String normalize(CharTermAttribute input)
    {
        String source = input.toString();

        // The contains checks only skip the regex when none of the three characters occurs; the
        // result is the same either way.
        if (source.contains("-") || source.contains("'") || source.contains("\u2019"))
        {
            // Every occurrence is removed, not only leading or trailing ones, so "a-b’c" becomes
            // "abc".
            source = source.replaceAll("-|'|\u2019", "");
        }

        return source;
    }

}
