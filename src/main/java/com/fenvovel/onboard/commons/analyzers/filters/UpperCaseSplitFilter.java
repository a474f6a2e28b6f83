/*
 * Splits each incoming token before every upper-case letter after its first character and emits
 * the pieces one per call, each with offsets narrowed to that piece. On the first call for a token
 * the filter captures the token's full state and cuts the first piece. It stores the next cut
 * position in anchor. Each later call restores the captured state and cuts again, until the last
 * piece resets anchor to 0 and clears the state. reset clears both so a reused filter never
 * resumes a previous token.
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.util.AttributeSource;

public final class UpperCaseSplitFilter extends TokenFilter {
    private final CharTermAttribute term = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offset = addAttribute(OffsetAttribute.class);
    /**
     * Snapshot of the source token's attributes, restored before each later piece so it is cut
     * from the original text and offsets rather than from the previous piece.
     */
    private AttributeSource.State state;
    /**
     * Start index of the next piece within the source token; 0 means nothing is pending, which
     * works because a pending cut is always at index 1 or later.
     */
    private int anchor;

    /**
     * Constructor.
     *
     * @param in input tokenstream
     */
    public UpperCaseSplitFilter(final TokenStream in) {
        super(in);
    }

    @Override
    public boolean incrementToken() throws IOException {
        // A pending piece is served before any new input token is read.
        if (this.anchor > 0) {
            assert this.state != null;
            restoreState(this.state);
            return split();
        }
        if (!this.input.incrementToken()) {
            return false;
        }

        // Captured before split rewrites the term and offsets, so the snapshot holds the untouched
        // token.
        this.state = captureState();
        return split();
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        this.state = null;
        this.anchor = 0;
    }

    /**
     * Split at the next upper case letter. If no upper case letter present, output the whole rest.
     *
     * @return true if token has been found
     */
    private boolean split() {
        int pos = this.anchor;
        // The search begins one past anchor, so an upper-case letter at the piece's own start is
        // not a cut point: "AB" yields "A" then "B", and "fooBar" yields "foo" then "Bar".
        do {
            ++pos;
        } while (pos < this.term.length() && !Character.isUpperCase(this.term.charAt(pos)));

        // An empty token also lands here, since pos 1 is not below length 0, and passes through as
        // one empty token.
        if (pos >= this.term.length()) {
            // The end offset stays the source end: for "FooBar" at 0 to 6, the last piece "Bar"
            // gets 3 to 6.
            this.offset.setOffset(this.offset.startOffset() + this.anchor, this.offset.endOffset());
            final CharSequence remaining = this.term.subSequence(this.anchor, this.term.length());
            this.term.setEmpty().append(remaining);
            this.anchor = 0;
            this.state = null;
        } else {
            final CharSequence split = this.term.subSequence(this.anchor, pos);
            // Both ends are measured from the source start offset, so the first piece "Foo" of
            // "FooBar" at 0 to 6 gets 0 to 3.
            this.offset.setOffset(
                    this.offset.startOffset() + this.anchor,
                    this.offset.startOffset() + pos);
            this.term.setEmpty().append(split);
            this.anchor = pos;
        }
        return true;
    }
}
