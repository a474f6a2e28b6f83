package com.fenvovel.onboard.commons.analyzers.filters;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * The punctuation remover for query understanding: like {@link PuncRemoverFilter}, but an
 * ampersand stays in the token, since it is part of names such as "AT&amp;T" or "H&amp;M". A token
 * left empty is dropped.
 */
public class QueryUnderstandingPuncRemoverFilter extends TokenFilter
{
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);

    public QueryUnderstandingPuncRemoverFilter(TokenStream input)
    {
        super(input);
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        int skippedPositions = 0;
        while (input.incrementToken())
        {
            char[] buffer = termAtt.buffer();
            int length = termAtt.length();
            int upto = 0;
            for (int i = 0; i < length; i++)
            {
                char c = buffer[i];
                if (c == '&' || !PuncRemoverFilter.isPunctuation(c))
                    buffer[upto++] = c;
            }
            termAtt.setLength(upto);

            if (upto > 0)
            {
                posIncAtt.setPositionIncrement(posIncAtt.getPositionIncrement() + skippedPositions);
                return true;
            }
            skippedPositions += posIncAtt.getPositionIncrement();
        }
        return false;
    }
}
