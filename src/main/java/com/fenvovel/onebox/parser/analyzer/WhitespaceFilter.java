/*
 * Splits every token that contains spaces into one token per space-separated piece, and each piece
 * keeps the offsets of the token it came from. incrementToken drains the input into parallel term
 * and offset buffers, then emits the first piece of the front token. The remaining pieces are
 * pushed back onto the front of both buffers, so later calls emit them in order.
 */
package com.fenvovel.onebox.parser.analyzer;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;

/**
 * WhitespaceFilter splits tokens containing spaces into separate tokens that share the
 * original token's offsets.
 */
public final class WhitespaceFilter extends TokenFilter {

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

    private LinkedList<String> tokenBuffer = new LinkedList<String>();
    private LinkedList<OffsetAttribute> offsetBuffer = new LinkedList<OffsetAttribute>();


    /**
     * Construct a token stream filtering the given input.
     *
     * @param input TokenStream
     */
    protected WhitespaceFilter(TokenStream input) {
        super(input);
    }


    @Override
    final public boolean incrementToken() throws IOException {
        while (input.incrementToken()) {
            // Tokenization stage
            char[] termBuffer = termAtt.buffer();
            int termBufferLen = termAtt.length();
            String str = new String(termBuffer, 0, termBufferLen);
            tokenBuffer.add(str);

            OffsetAttributeImpl tempOffset = new OffsetAttributeImpl();
            tempOffset.setOffset(offsetAtt.startOffset(), offsetAtt.endOffset());
            offsetBuffer.add(tempOffset);

        }

        if (tokenBuffer.isEmpty()) {
            return false;
        }

        String firstWord = tokenBuffer.removeFirst();
        // Splitting uses a single space, so two adjacent spaces produce an empty piece that is
        // emitted as an empty term, while String.split drops trailing empty pieces.
        String[] split = firstWord.split(" ");
        if (split.length == 1) {
            termAtt.setEmpty().append(firstWord);
            OffsetAttribute firstTempOffset = offsetBuffer.removeFirst();
            offsetAtt.setOffset(firstTempOffset.startOffset(), firstTempOffset.endOffset());
        } else {

            termAtt.setEmpty().append(split[0]);
            OffsetAttribute firstTempOffset = offsetBuffer.removeFirst();
            offsetAtt.setOffset(firstTempOffset.startOffset(), firstTempOffset.endOffset());

            // Pieces are pushed from last to second so that addFirst leaves them in their original
            // order: for new york city at 0-13, the buffer front becomes york, city, and both
            // carry offsets 0-13.
            for (int i = split.length - 1; i >= 1; i--) {
                OffsetAttributeImpl tempOffset = new OffsetAttributeImpl();
                tempOffset.setOffset(firstTempOffset.startOffset(), firstTempOffset.endOffset());
                offsetBuffer.addFirst(tempOffset);
                tokenBuffer.addFirst(split[i]);
            }

        }
        return true;
    }



    @Override
    public void reset() throws IOException {
        input.reset();
        tokenBuffer.clear();
        offsetBuffer.clear();
    }



}
