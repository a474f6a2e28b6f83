package com.fenvovel.onboard.commons.analyzers.filters;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * Merges all the tokens of the stream into one token, the words joined by a single space, so a
 * whole name can be matched exactly as one term (e.g. "san", "francisco" become "san
 * francisco"). An empty stream gives no token.
 */
public final class WordMergerFilter extends TokenFilter
{
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);

    private boolean done = false;

    public WordMergerFilter(TokenStream input)
    {
        super(input);
    }

    @Override
    public boolean incrementToken() throws IOException
    {
        if (done)
            return false;
        done = true;

        StringBuilder merged = new StringBuilder();
        int startOffset = -1;
        int endOffset = 0;
        while (input.incrementToken())
        {
            if (termAtt.length() == 0)
                continue;
            if (merged.length() > 0)
                merged.append(' ');
            merged.append(termAtt.buffer(), 0, termAtt.length());
            if (startOffset < 0)
                startOffset = offsetAtt.startOffset();
            endOffset = offsetAtt.endOffset();
        }

        if (merged.length() == 0)
            return false;

        clearAttributes();
        termAtt.setEmpty().append(merged);
        offsetAtt.setOffset(startOffset, endOffset);
        posIncAtt.setPositionIncrement(1);
        return true;
    }

    @Override
    public void reset() throws IOException
    {
        super.reset();
        done = false;
    }
}
