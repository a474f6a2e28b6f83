/*
 * Replaces words and two-word phrases in a token stream with the official form supplied by a
 * Synonyms lookup, joining a matched phrase into one token. incrementToken first drains every
 * input token into parallel term and offset buffers, then emits one buffered token per call. The
 * first two buffered words are tried as a phrase before the first word is tried alone, and
 * unmatched words pass through unchanged. reset clears both buffers together with the input.
 */
package com.fenvovel.onebox.parser.analyzer;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;

public final class SynonymFilter extends TokenFilter {

    /**
     * Lookup source passed in by the caller; getOfficial returns null when a key has no official
     * form, and that null is what selects the pass-through branches below.
     */
    private Synonyms synonymEngine;

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

    private LinkedList<String> tokenBuffer = new LinkedList<String>();
    private LinkedList<OffsetAttribute> offsetBuffer = new LinkedList<OffsetAttribute>();

    protected SynonymFilter(TokenStream in, Synonyms synonyms) {
        super(in);

        synonymEngine = synonyms;
    }

    @Override
    final public boolean incrementToken() throws IOException {

        while (input.incrementToken()) {
            // Tokenization stage
            char[] termBuffer = termAtt.buffer();
            int termBufferLen = termAtt.length();
            String str = new String(termBuffer, 0, termBufferLen);
            tokenBuffer.add(str);

            // Offsets are copied into a separate object because the input reuses offsetAtt for
            // every token.
            OffsetAttributeImpl tempOffset = new OffsetAttributeImpl();
            tempOffset.setOffset(offsetAtt.startOffset(), offsetAtt.endOffset());
            offsetBuffer.add(tempOffset);

        }

        if (tokenBuffer.isEmpty()) {
            return false;
        }

        if (tokenBuffer.size() == 1) { // last token, and return false when buffer is empty
            String word = tokenBuffer.removeFirst();
            OffsetAttribute tempOffset = offsetBuffer.removeFirst();
            final String firstPostfix = synonymEngine.getOfficial(word);
            if (firstPostfix == null) {
                termAtt.setEmpty().append(word);
                offsetAtt.setOffset(tempOffset.startOffset(), tempOffset.endOffset());
            } else {
                termAtt.setEmpty().append(firstPostfix);
                offsetAtt.setOffset(tempOffset.startOffset(), tempOffset.endOffset());
            }
            return true;
        }


        // len > 1
        String bigram = tokenBuffer.get(0) + " " + tokenBuffer.get(1);
        // For buffered words we buy now, the phrase we buy is looked up; if it has an official
        // form, both words are consumed and replaced by one token.
        final String postfix = synonymEngine.getOfficial(bigram);
        if (postfix == null) {

            // Remove and emit the first token
            OffsetAttribute tempOffset = offsetBuffer.removeFirst();
            // Only the first word is consumed here, so the second word gets its own phrase attempt
            // with the word after it on the next call.
            String firstWord = tokenBuffer.get(0);
            final String firstPostfix = synonymEngine.getOfficial(firstWord);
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
            // Emit the official word for the bigram
            tokenBuffer.removeFirst();
            tokenBuffer.removeFirst();
            termAtt.setEmpty().append(postfix);
            OffsetAttribute firstTempOffset = offsetBuffer.removeFirst();
            OffsetAttribute lastTempOffset = offsetBuffer.removeFirst();
            // The joined token's offsets run from the first word's start to the second word's end.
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
