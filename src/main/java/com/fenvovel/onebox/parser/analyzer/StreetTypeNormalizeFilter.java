/*
 * Rewrites street-type words in a token stream to their normalized forms, and merges a two-word
 * street type into one token when the pair is recognized. On the first call, incrementToken drains
 * the whole input into parallel term and offset buffers. Each call then emits one buffered token,
 * trying the first two buffered words as a pair before the first word alone. Lookups go through a
 * StreetTypeAndDirections built from the constructor's country list, and reset clears both buffers
 * so the filter can be reused.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;

public final class StreetTypeNormalizeFilter extends TokenFilter {

    private StreetTypeAndDirections streetTypeAndDirections;

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

    /**
     * Kept in step with offsetBuffer: entry i of each list describes the same pending token, so
     * every removal from one is matched by a removal from the other.
     */
    private LinkedList<String> tokenBuffer = new LinkedList<String>();
    private LinkedList<OffsetAttribute> offsetBuffer = new LinkedList<OffsetAttribute>();

    protected StreetTypeNormalizeFilter(TokenStream in, List<ACCountry> countries) {
        super(in);

        streetTypeAndDirections = new StreetTypeAndDirections(countries);
    }

    @Override
    final public boolean incrementToken() throws IOException {

        while (input.incrementToken()) {
            // Tokenization stage
            char[] termBuffer = termAtt.buffer();
            int termBufferLen = termAtt.length();
            // The term is copied into a String because the shared attribute buffer is overwritten
            // by the next input token.
            String str = new String(termBuffer, 0, termBufferLen);
            tokenBuffer.add(str);

            // A fresh offset object is stored for the same reason, since offsetAtt is reused for
            // every input token.
            OffsetAttributeImpl tempOffset = new OffsetAttributeImpl();
            tempOffset.setOffset(offsetAtt.startOffset(), offsetAtt.endOffset());
            offsetBuffer.add(tempOffset);

        }

        if (tokenBuffer.isEmpty()) {
            return false;
        }

        // With one word left no pair can be formed, so it is looked up alone and emitted unchanged
        // when no normalized form exists.
        if (tokenBuffer.size() == 1) {
            String word = tokenBuffer.removeFirst();
            OffsetAttribute tempOffset = offsetBuffer.removeFirst();
            final String firstPostfix = streetTypeAndDirections.normalizeStreetType(word);
            if (firstPostfix == null) {
                termAtt.setEmpty().append(word);
                offsetAtt.setOffset(tempOffset.startOffset(), tempOffset.endOffset());
            } else {
                termAtt.setEmpty().append(firstPostfix);
                offsetAtt.setOffset(tempOffset.startOffset(), tempOffset.endOffset());
            }
            return true;
        }


        // The pair lookup comes first: for buffered words north, east, main, the text north east
        // is tried before north on its own.
        String bigram = tokenBuffer.get(0) + " " + tokenBuffer.get(1);
        final String postfix = streetTypeAndDirections.normalizeStreetType(bigram);
        if (postfix == null) {

            // Remove and emit the first token
            OffsetAttribute tempOffset = offsetBuffer.removeFirst();
            String firstWord = tokenBuffer.get(0);
            final String firstPostfix = streetTypeAndDirections.normalizeStreetType(firstWord);
            if (firstPostfix == null) {
                termAtt.setEmpty().append(tokenBuffer.removeFirst());
                offsetAtt.setOffset(tempOffset.startOffset(), tempOffset.endOffset());
                return true;
            } else {
                tokenBuffer.removeFirst();
                termAtt.setEmpty().append(firstPostfix);
                offsetAtt.setOffset(tempOffset.startOffset(), tempOffset.endOffset());
                return true;
            }

        } else {
            // Emit the first street type token
            tokenBuffer.removeFirst();
            tokenBuffer.removeFirst();
            termAtt.setEmpty().append(postfix);
            OffsetAttribute firstTempOffset = offsetBuffer.removeFirst();
            OffsetAttribute lastTempOffset = offsetBuffer.removeFirst();
            // The merged token spans from the first word's start offset to the second word's end
            // offset, e.g. 0 to 10 for words at 0-5 and 6-10.
            offsetAtt.setOffset(firstTempOffset.startOffset(), lastTempOffset.endOffset());
            return true;
        }

    }

    @Override
    public void reset() throws IOException {
        input.reset();
        tokenBuffer.clear();
        offsetBuffer.clear();
    }
}
