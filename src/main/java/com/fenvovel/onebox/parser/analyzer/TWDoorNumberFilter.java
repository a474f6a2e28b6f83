/*
 * Rewrites Taiwanese door numbers that the tokenizer split into several tokens into one hyphenated
 * term, so the tokens 12, 之 and 3 become 12-3. The first call to incrementToken reads every
 * upstream token into two parallel lists, one of texts and one of offsets. Each call then emits
 * one term. It joins the first four buffered texts and tests the 號之 form, then joins the first
 * three and tests the 之 and 號 forms; if nothing matches, it passes the head token through
 * unchanged. A matched run leaves both lists, so later calls work on the tokens after it, and
 * reset empties the lists before the next stream.
 */
package com.fenvovel.onebox.parser.analyzer;

import java.io.IOException;
import java.util.LinkedList;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;

public final class TWDoorNumberFilter extends TokenFilter {
    /**
     * Anchored at both ends, so find() succeeds only when the whole joined text is digits, 之,
     * digits, as in 12之3.
     */
    private static final Pattern DOOR_RANGE_PATTERN_1 = Pattern.compile("^(\\d+)之(\\d+)$");
    /**
     * Four-token form: digits, 號 or 号, 之, digits, as in 12號之3.
     */
    private static final Pattern DOOR_RANGE_PATTERN_2 = Pattern.compile("^(\\d+)(號|号)之(\\d+)$");

    /**
     * Three-token form without 之: digits, 號 or 号, digits, as in 12號3.
     */
    private static final Pattern DOOR_RANGE_PATTERN_3 = Pattern.compile("^(\\d+)(號|号)(\\d+)$");

    /**
     * Token counts of the three-token and four-token forms; each match consumes exactly this many
     * buffered tokens.
     */
    private static final int MIN_GRAM = 3;
    private static final int MAX_GRAM = 4;

    private static final char ZHI = '之';
    private static final String HAO = "號";
    private static final char HYPHEN = '-';

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

    /**
     * Both lists stay in step: the entry at each index describes the same token, so every removal
     * or insertion is made on both.
     */
    private LinkedList<String> tokenBuffer = new LinkedList<String>();
    private LinkedList<OffsetAttribute> offsetBuffer = new LinkedList<OffsetAttribute>();

    public TWDoorNumberFilter(TokenStream input) {
        super(input);
    }

    @Override
    public boolean incrementToken() throws IOException {
        //Cache all tokens
        while (input.incrementToken()) {
            char[] buffer = termAtt.buffer();
            int bufferLength = termAtt.length();
            tokenBuffer.add(new String(buffer, 0, bufferLength));

            // The shared offset attribute is overwritten by each upstream token, so its values are
            // copied into a separate object for the buffered token.
            OffsetAttribute offsetAtt = new OffsetAttributeImpl();
            offsetAtt.setOffset(this.offsetAtt.startOffset(), this.offsetAtt.endOffset());
            offsetBuffer.add(offsetAtt);
        }

        //No more cache
        if (tokenBuffer.isEmpty()) {
            return false;
        }

        //4-gram first
        if (tokenBuffer.size() >= MAX_GRAM) {
            int gram = MAX_GRAM;

            // getStr needs at least gram entries, which the size check above ensures.
            String s = getStr(tokenBuffer, gram);
            if (StringUtils.isNotEmpty(s) && DOOR_RANGE_PATTERN_2.matcher(s).find()) {
                convertPattern2();
                return true;
            }
        }

        //3-gram
        if (tokenBuffer.size() >= MIN_GRAM) {
            int gram = MIN_GRAM;

            String s = getStr(tokenBuffer, gram);
            if (StringUtils.isNotEmpty(s) && DOOR_RANGE_PATTERN_1.matcher(s).find()) {
                // A run matches at most one of patterns 1 and 3, since one needs 之 and the other 號
                // or 号 between the digits.
                convertPattern1(s);
                return true;
            } else if (StringUtils.isNotEmpty(s) && DOOR_RANGE_PATTERN_3.matcher(s).find()) {
                convertPattern3(s);
                return true;
            }
        }

        // Move on to the next token in the buffer if available
        if (!tokenBuffer.isEmpty()) {
            // No form starts at the head, so one token is emitted with the offsets recorded when
            // it was buffered, and the next call retries the forms from the following token.
            String token = tokenBuffer.removeFirst();

            // set the token in first sequence to current term attribute
            termAtt.setEmpty().append(token);
            offsetAtt.setOffset(offsetBuffer.getFirst().startOffset(), offsetBuffer.getFirst().endOffset());

            offsetBuffer.removeFirst();
            return true;
        }

        return false;
    }


    /**
     * Needs at least four buffered tokens. It emits the first and fourth tokens around a hyphen,
     * e.g. "12-3", and inserts a one-character suffix token at the buffer head. With right = 10,
     * the term spans [left, 9) and the suffix spans [9, 10).
     */
    private void convertPattern2() {
        int left = offsetBuffer.get(0).startOffset();
        int right = offsetBuffer.get(3).endOffset();
        String term = tokenBuffer.get(0) + HYPHEN + tokenBuffer.get(3);

        // All four matched tokens leave both lists before the suffix is pushed back.
        for (int i = 0; i < MAX_GRAM; i++) {
            tokenBuffer.removeFirst();
            offsetBuffer.removeFirst();
        }

        OffsetAttribute newAtt = new OffsetAttributeImpl();
        newAtt.setOffset(right - HAO.length(), right);

        // The suffix is always the character 號, even when the input used 号; the next call passes
        // it through, since no form starts with it.
        tokenBuffer.addFirst(HAO);
        offsetBuffer.addFirst(newAtt);

        termAtt.setEmpty().append(term);
        offsetAtt.setOffset(left, right - HAO.length());

    }


    /**
     * Replaces 之 with a hyphen and spans from the first token's start to the third token's end;
     * tokens at [0,2), [2,3) and [3,4) give 12-3 at [0,4).
     */
    private void convertPattern1(String s) {
        String term = s.replace(ZHI, HYPHEN);
        termAtt.setEmpty().append(term);
        offsetAtt.setOffset(offsetBuffer.get(0).startOffset(), offsetBuffer.get(2).endOffset());

        for (int i = 0; i < MIN_GRAM; i++) {
            tokenBuffer.removeFirst();
            offsetBuffer.removeFirst();
        }
    }


    /**
     * Each 號 in the joined text becomes a hyphen, as 12號3 to 12-3, with the same span and removal
     * as convertPattern1.
     */
    private void convertPattern3(String s) {
        String term = s.replace(HAO.charAt(0), HYPHEN);
        termAtt.setEmpty().append(term);
        offsetAtt.setOffset(offsetBuffer.get(0).startOffset(), offsetBuffer.get(2).endOffset());

        for (int i = 0; i < MIN_GRAM; i++) {
            tokenBuffer.removeFirst();
            offsetBuffer.removeFirst();
        }
    }

    /**
     * Joins the first gram texts with no separator and trims only the ends; it throws if the list
     * holds fewer than gram entries.
     */
    private String getStr(LinkedList<String> list, int gram) {
        String s = "";
        for (int i = 0; i < gram; i++) {
            s += list.get(i);
        }
        return s.trim();
    }

    @Override
    public void reset() throws IOException {
        // Clearing both lists keeps tokens left over from the previous stream out of the next one.
        input.reset();
        tokenBuffer.clear();
        offsetBuffer.clear();
    }


}
