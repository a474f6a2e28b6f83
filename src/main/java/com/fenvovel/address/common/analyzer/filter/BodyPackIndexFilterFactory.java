/*
 * Adds a packed copy of a multi-token field value to the index token stream. The factory wraps
 * each upstream stream in a BodyPackIndexFilter. That filter forwards the upstream tokens while it
 * collects their text and the span of their offsets, then appends the packed token once upstream
 * runs out. This state lives in the filter instance and only reset clears it, so reset has to run
 * before each new value is analysed.
 */
package com.fenvovel.address.common.analyzer.filter;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.util.TokenFilterFactory;

/**
 * Index side of the body pack: every token passes as it is, and a name of several tokens gets one
 * more token, all terms joined without space, at the position of its last token. The packed
 * token is what {@link BodyPackQueryFilterFactory} makes of a query.
 */
public class BodyPackIndexFilterFactory extends TokenFilterFactory {

    public BodyPackIndexFilterFactory(Map<String, String> args) {
        super(args);
    }

    @Override
    public TokenStream create(TokenStream tokenStream) {
        return new BodyPackIndexFilter(tokenStream);
    }

    public static final class BodyPackIndexFilter extends TokenFilter {
        private final CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
        private final OffsetAttribute offsetAttr = addAttribute(OffsetAttribute.class);
        private final PositionIncrementAttribute posIncAttr = addAttribute(PositionIncrementAttribute.class);
        private final StringBuilder packed = new StringBuilder();
        private int tokenCount = 0;
        private int startOffset = 0;
        private int endOffset = 0;
        private boolean packEmitted = false;

        protected BodyPackIndexFilter(TokenStream input) {
            super(input);
        }

        @Override
        public boolean incrementToken() throws IOException {
            if (input.incrementToken()) {
                if (tokenCount == 0) {
                    startOffset = offsetAttr.startOffset();
                }
                endOffset = offsetAttr.endOffset();
                // Takes the term as it leaves the upstream filters. The forwarded token itself
                // goes out untouched, because the attributes are shared with input.
                packed.append(termAttr.buffer(), 0, termAttr.length());
                tokenCount++;
                return true;
            }
            // A value of one token gets no packed copy, since the copy would equal that token.
            // packEmitted makes the call after the packed token end the stream.
            if (packEmitted || tokenCount < 2) {
                return false;
            }
            packEmitted = true;
            // Clears the attributes the last upstream token left behind before the packed values
            // are set.
            clearAttributes();
            termAttr.setEmpty().append(packed);
            offsetAttr.setOffset(startOffset, endOffset);
            // Increment 0 stacks the packed token on the last token's position. For example, "main
            // street" yields main, then street, then mainstreet, whose offsets span both words.
            posIncAttr.setPositionIncrement(0);
            return true;
        }

        @Override
        public void reset() throws IOException {
            // Without this clearing, a reused filter would put the previous value's text and token
            // count in front of the next value.
            super.reset();
            packed.setLength(0);
            tokenCount = 0;
            startOffset = 0;
            endOffset = 0;
            packEmitted = false;
        }
    }
}
