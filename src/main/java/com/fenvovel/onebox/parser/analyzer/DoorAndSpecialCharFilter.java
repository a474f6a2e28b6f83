/*
 * Buffers the whole upstream stream, then on each call emits either a door-format gram or one
 * piece of a token split on punctuation and spaces. The first two buffered tokens joined by a
 * space are checked against the door formats, then the first token alone; a match leaves as one
 * term spanning their offsets. Otherwise the first token is cut at its first special character
 * that follows some text. The text before that character is emitted, and the rest goes back to the
 * buffer front with shifted offsets, so it faces the format check again on the next call.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.onebox.parser.door.Format;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;

/**
 * Keeps grams of up to two tokens whole if they match one of the door formats,
 * otherwise splits the tokens on special characters
 */
public final class DoorAndSpecialCharFilter extends TokenFilter {

    /**
     * May be null, in which case no gram ever matches and every token is only split.
     */
    private List<Format> doorFormats;
    private static final int GRAMS = 2;
    private static final int[] specialChars = new int[]{
            '(', ')', ',', '\\', '|', '"', '*', '-', '.', '\'', '/', ' '
    };
    static {
        // binarySearch in isSpecialChar needs the array sorted; if it were unsorted, special
        // characters could be missed.
        Arrays.sort(specialChars);
    }
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private LinkedList<String> tokenBuffer = new LinkedList<>();
    private LinkedList<OffsetAttribute> offsetBuffer = new LinkedList<>();

    protected DoorAndSpecialCharFilter(TokenStream input, List<Format> formatList) {
        super(input);
        this.doorFormats = formatList;
    }

    @Override
    public boolean incrementToken() throws IOException {
        //to read out all the tokens and put them in the tokenBuffer and OffsetBuffer;
        while (input.incrementToken()) {
            char[] tb = termAtt.buffer();
            int length = termAtt.length();
            tokenBuffer.add(new String(tb, 0, length));

            OffsetAttribute newAttribute = new OffsetAttributeImpl();
            newAttribute.setOffset(offsetAtt.startOffset(), offsetAtt.endOffset());
            offsetBuffer.add(newAttribute);
        }

        if (tokenBuffer.isEmpty()) {
            return false;
        }

        // The longer gram is tried first, so tokens "12" and "B" leave as "12 B" when that joined
        // form matches, ahead of "12" alone.
        for (int i = GRAMS; i >= 1; i--) {
            if (tokenBuffer.size() >= i) {

                String str = getStr(tokenBuffer, i);
                if (matches(str)) {
                    updateAttributes(i, str);
                    return true;
                }
            }
        }

        //split the next token on special characters, pushing the rest back into the buffer
        while (!tokenBuffer.isEmpty()) {
            final String currentToken = tokenBuffer.removeFirst();
            final OffsetAttribute currentBuffer = offsetBuffer.removeFirst();

            // end always equals tokenCharIdx, while start skips leading special characters. For
            // "-12-A" at offsets 10..15, the first '-' moves start to 1, and the second emits "12"
            // at 11..13 and pushes "A" back at 14..15. Offsets add positions within the term to
            // its start offset, so they are exact only when the text spans its offsets one to one.
            int start = 0;
            int end = 0;
            int tokenCharIdx = 0;
            while (tokenCharIdx < currentToken.length()) {
                if (isSpecialChar(currentToken.charAt(tokenCharIdx))) {
                    if (start != tokenCharIdx) {
                        CharSequence immediateToken = currentToken.subSequence(start, end);
                        termAtt.setEmpty().append(immediateToken);
                        offsetAtt.setOffset(currentBuffer.startOffset() + start, currentBuffer.startOffset() + end);

                        // Nothing is pushed back when the special character is the token's last
                        // one, so "12-" leaves as just "12".
                        if (end < currentToken.length() - 1) {
                            tokenBuffer.addFirst(currentToken.substring(end + 1));

                            OffsetAttribute newAttribute = new OffsetAttributeImpl();
                            newAttribute.setOffset(currentBuffer.startOffset() + end + 1, currentBuffer.endOffset());
                            offsetBuffer.addFirst(newAttribute);
                        }
                        return true;
                    }
                    else {
                        start++;
                    }
                }
                tokenCharIdx++;
                end++;
            }
            // When no special character follows the text, the rest from start is emitted up to the
            // token's end offset. A token made only of special characters emits nothing, and the
            // loop moves on to the next buffered token.
            if (start < end) {
                String immediateToken = currentToken.substring(start);
                termAtt.setEmpty().append(immediateToken);
                offsetAtt.setOffset(currentBuffer.startOffset() + start, currentBuffer.endOffset());
                return true;
            }
        }
        if (tokenBuffer.isEmpty()) offsetBuffer.clear();
        return false;
    }

    private boolean isSpecialChar(int ch) {
        return Arrays.binarySearch(specialChars, ch) >= 0;
    }

    private void updateAttributes(int gram, String str) {
        termAtt.setEmpty().append(str);
        offsetAtt.setOffset(offsetBuffer.get(0).startOffset(), offsetBuffer.get(gram - 1).endOffset());
        for (int i = 0; i < gram; i++) {
            tokenBuffer.removeFirst();
            offsetBuffer.removeFirst();
        }
    }

    private String getStr(LinkedList<String> tokenBuffer, int size) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < size; i++) {
            s.append(tokenBuffer.get(i)).append(" ");
        }
        return s.toString().trim();
    }

    private boolean matches(String str) {
        if (StringUtils.isEmpty(str) || doorFormats == null) {
            return false;
        }
        // Uppercased with the root locale only for the format check; the emitted term keeps its
        // original case.
        str = str.toUpperCase(Locale.ROOT);
        for (Format doorFormat : doorFormats) {
            if (doorFormat.matched(str)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() throws IOException {
        input.reset();
        tokenBuffer.clear();
        offsetBuffer.clear();
    }
}
