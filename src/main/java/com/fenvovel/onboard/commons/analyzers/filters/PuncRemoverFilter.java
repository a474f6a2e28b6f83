package com.fenvovel.onboard.commons.analyzers.filters;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * Removes punctuation characters from each token. A token that is left empty is dropped; its
 * position is added to the next token's position increment.
 */
public class PuncRemoverFilter extends TokenFilter
{
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);

    public PuncRemoverFilter(TokenStream input)
    {
        super(input);
    }

    /**
     * True for the Unicode punctuation categories (connector, dash, open, close, initial and final
     * quote, other punctuation).
     */
    public static boolean isPunctuation(char c)
    {
        switch (Character.getType(c))
        {
            case Character.CONNECTOR_PUNCTUATION:
            case Character.DASH_PUNCTUATION:
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
            case Character.INITIAL_QUOTE_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
                return true;
            default:
                return false;
        }
    }

    /**
     * Whether the character stays in the token: every character but punctuation.
     */
    protected boolean keeps(char c)
    {
        return !isPunctuation(c);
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
                if (keeps(buffer[i]))
                    buffer[upto++] = buffer[i];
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
