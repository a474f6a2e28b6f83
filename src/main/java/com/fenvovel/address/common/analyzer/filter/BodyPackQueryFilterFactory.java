/*
 * Collapses a query's whole token stream into a single token. The factory wraps each upstream
 * stream in a BodyPackQueryFilter. The filter's first call reads the whole input and joins the
 * terms, and its later calls return false until reset.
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
 * Query side of the body pack: all tokens of the name are packed into one token, their terms
 * joined without space ("main street" gives "mainstreet"). The index side
 * ({@link BodyPackIndexFilterFactory}) indexes the same packed token, so a name matches as a whole
 * however it is spaced.
 */
public class BodyPackQueryFilterFactory extends TokenFilterFactory {

    public BodyPackQueryFilterFactory(Map<String, String> args) {
        super(args);
    }

    @Override
    public TokenStream create(TokenStream tokenStream) {
        return new BodyPackQueryFilter(tokenStream);
    }

    public static final class BodyPackQueryFilter extends TokenFilter {
        private final CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
        private final OffsetAttribute offsetAttr = addAttribute(OffsetAttribute.class);
        private final PositionIncrementAttribute posIncAttr = addAttribute(PositionIncrementAttribute.class);
        private boolean done = false;

        protected BodyPackQueryFilter(TokenStream input) {
            super(input);
        }

        @Override
        public boolean incrementToken() throws IOException {
            if (done) {
                return false;
            }
            // done is set before reading, so an empty input also ends the stream at once, and at
            // most one token goes out per reset.
            done = true;
            if (!input.incrementToken()) {
                return false;
            }
            StringBuilder packed = new StringBuilder();
            packed.append(termAttr.buffer(), 0, termAttr.length());
            int startOffset = offsetAttr.startOffset();
            int endOffset = offsetAttr.endOffset();
            // Keeps the first token's increment, so the packed token sits where the name starts.
            int posInc = posIncAttr.getPositionIncrement();
            // A one-token query comes out with that token's text and offsets. This matches the
            // index side, which indexes such a value with no packed copy.
            while (input.incrementToken()) {
                packed.append(termAttr.buffer(), 0, termAttr.length());
                endOffset = offsetAttr.endOffset();
            }
            // Clears the attributes still holding the last token, so only the packed term, its
            // offsets and its increment are set.
            clearAttributes();
            termAttr.setEmpty().append(packed);
            offsetAttr.setOffset(startOffset, endOffset);
            posIncAttr.setPositionIncrement(posInc);
            return true;
        }

        @Override
        public void reset() throws IOException {
            super.reset();
            // Without this, a reused filter would return nothing for the next query.
            done = false;
        }
    }
}
