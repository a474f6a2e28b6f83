/*
 * Rewrites each token's text by dropping one leading ASCII space when present. Tokens are never
 * added or removed, so a token that is a single space becomes an empty token rather than being
 * skipped.
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * TokenFilter that removes leading space charaters,
 */
public class LeadingSpaceRemovingFilter extends TokenFilter
{

    protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    public LeadingSpaceRemovingFilter(TokenStream input)
    {
        super(input);
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        if (input.incrementToken())
        {
            String normalized = removeLeadingSpace(termAtt);
            CharTermAttribute attr = termAtt;
            // The shared term attribute is overwritten in place, so later filters see only the
            // rewritten text.
            attr.setEmpty().append(normalized);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * remove leading space, if any, for address search.
     *
     * @param input
     *
     * @return
     */
    private String removeLeadingSpace(CharTermAttribute input)
    {
        String source = input.toString();
        // Only one U+0020 is removed: "  ab" becomes " ab", and a leading tab or other whitespace
        // is left in place.
        if (source.startsWith(" "))
        {
            if (source.length() == 1)
            {
                // A lone space gives an empty term, which is still emitted as a token.
                return "";
            }
            else
            {
                return source.substring(1);
            }
        }
        return source;
    }

}
