/*
 * Reads every upstream token on the first incrementToken call into parallel text and offset lists,
 * then emits one term per call from their head. If the first two texts join into 산 followed by
 * digits, optionally with a hyphen and more digits, they become one term without the 산 that spans
 * both tokens. Otherwise the head token is emitted alone; if the whole token is san followed by
 * such a number, san and any spaces after it are removed first. reset empties both lists for the
 * next stream.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import java.io.IOException;
import java.util.LinkedList;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;

/**
 * Filter to remove the Korean character '산' (or English 'san') before a door number.
 * '산1-1' -> 1-1
 *
 */
public final class KRDoorNumberFilter extends TokenFilter {
    /**
     * The Korean forms are tested only on exactly two joined tokens, such as 산 and 1-1.
     */
    private static final int GRAM = 2;

    /**
     * Anchored, so the joined text may hold only 산 and the number; the long form takes digits,
     * hyphen, digits, as in 1-1.
     */
    private static final Pattern KOREAN_DOOR_NUMBER_PATTERN_LONG = Pattern.compile("^산(\\d+)-(\\d+)$");
    private static final Pattern KOREAN_DOOR_NUMBER_PATTERN_SHORT = Pattern.compile("^산(\\d+)$");
    /**
     * The English forms are tested on a single token and allow spaces between san and the number,
     * as in san 12 or san 1-1.
     */
    private static final Pattern ENGLISH_DOOR_NUMBER_PATTERN_LONG = Pattern.compile("^san(\\s*)(\\d+)-(\\d+)$");
    private static final Pattern ENGLISH_DOOR_NUMBER_PATTERN_SHORT = Pattern.compile("^san(\\s*)(\\d+)$");

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

    /**
     * Both lists stay in step: the entry at each index describes the same token, so every removal
     * is made on both.
     */
    private LinkedList<String> tokenBuffer = new LinkedList<String>();
    private LinkedList<OffsetAttribute> offsetBuffer = new LinkedList<OffsetAttribute>();

    public KRDoorNumberFilter(TokenStream input) {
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
        //2-gram 
        if (tokenBuffer.size() >= GRAM) {
            int gram = GRAM;

            String s = getStr(tokenBuffer, gram);
            if (StringUtils.isNotEmpty(s) 
            		&&( KOREAN_DOOR_NUMBER_PATTERN_LONG.matcher(s).find()
                    || KOREAN_DOOR_NUMBER_PATTERN_SHORT.matcher(s).find())) {
                removeSan(s);
                return true;
            } 
        }

        // Move on to the next token in the buffer if available
        if (!tokenBuffer.isEmpty()) {
        	// An English match such as san 12 is cut after its first three characters and trimmed,
        	// which gives 12.
        	String token = tokenBuffer.removeFirst();
        	if( StringUtils.isNotEmpty(token) 
        			&& ( ENGLISH_DOOR_NUMBER_PATTERN_LONG.matcher(token).find() ||ENGLISH_DOOR_NUMBER_PATTERN_SHORT.matcher(token).find())){
        		token = token.substring(3).trim();
        	}
            // set the token in first sequence to current term attribute
            termAtt.setEmpty().append(token);
            // The emitted token keeps the offsets recorded when it was buffered, even after san is
            // cut from its text.
            offsetAtt.setOffset(offsetBuffer.getFirst().startOffset(), offsetBuffer.getFirst().endOffset());
            offsetBuffer.removeFirst();
            return true;
        }

        return false;
    }


    /**
     * Called only after a Korean form matched, so the first character is 산 and is dropped; tokens
     * 산 at [0,1) and 1-1 at [1,4) give 1-1 at [0,4).
     */
    private void removeSan(String s) {
        String term = s.substring(1);
        termAtt.setEmpty().append(term);
        offsetAtt.setOffset(offsetBuffer.get(0).startOffset(), offsetBuffer.get(1).endOffset());

        for (int i = 0; i < GRAM; i++) {
            tokenBuffer.removeFirst();
            offsetBuffer.removeFirst();
        }
    }

    /**
     * Joins the first gram texts with no separator and trims only the ends; it throws if the list
     * holds fewer than gram entries.
     */
    private String getStr(LinkedList<String> list, int gram) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < gram; i++) {
            s.append(list.get(i));
        }
        return s.toString().trim();
    }

    @Override
    public void reset() throws IOException {
        // Clearing both lists keeps tokens left over from the previous stream out of the next one.
        input.reset();
        tokenBuffer.clear();
        offsetBuffer.clear();
    }



}
