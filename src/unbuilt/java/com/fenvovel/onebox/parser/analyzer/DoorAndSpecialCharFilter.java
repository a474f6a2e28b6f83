/*
 * Emits door-number phrases as single tokens and splits all other tokens at punctuation. Each call
 * drains any remaining upstream tokens into index-aligned term and offset buffers. It then tests
 * the first two buffered tokens joined by a space, then the first token alone, against the
 * configured door Formats. A match is emitted with offsets spanning its tokens. Otherwise the head
 * token is cut at its first separator: the leading piece is emitted, and the remainder is pushed
 * back to the head of the buffers, where the next call tests it for a door match again.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.onebox.parser.door.Format;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;

public final class DoorAndSpecialCharFilter extends TokenFilter {

    private List<Format> doorFormats;

    /**
     * Longest phrase, in tokens, tried for a door match; larger grams are tried first, so a
     * two-token door wins over its first token alone.
     */
    private static final int GRAMS = 2;

    // utf-8 code for representation
    private static final int[] specialChars = new int[]{'(', ')', ',', '\\', '|', '"', '*', '-', '.', '\'', '/', ' '};

    static {
        Arrays.sort(specialChars);
    }

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

    private LinkedList<String> tokenBuffer = new LinkedList<String>();
    private LinkedList<OffsetAttribute> offsetBuffer = new LinkedList<OffsetAttribute>();

    protected DoorAndSpecialCharFilter(TokenStream input, List<Format> doorFormats) {
        super(input);
        this.doorFormats = doorFormats;
    }

    @Override
    public boolean incrementToken() throws IOException {
        while (input.incrementToken()){
            char[] tokenArr = termAtt.buffer();
            int tokenLen = termAtt.length();
            String tokenStr = new String(tokenArr, 0, tokenLen);
            tokenBuffer.add(tokenStr);

            OffsetAttributeImpl offAtt = new OffsetAttributeImpl();
            offAtt.setOffset(offsetAtt.startOffset(), offsetAtt.endOffset());
            offsetBuffer.add(offAtt);
        }

        if (tokenBuffer.isEmpty()){
            return false;
        }

        // Example: with buffer ["12", "a", "main"], the phrase "12 a" is tested first; if it
        // matches, one token spanning both source tokens is emitted and "main" waits for the next
        // call.
        for (int gram = GRAMS; gram >= 1; gram--){
            if (tokenBuffer.size() >= gram){
                String s = getStr(tokenBuffer, gram);
                if (matches(s)){
                    updateAttributes(gram, s);
                    return true;
                }
            }
        }

        while (!tokenBuffer.isEmpty()) {
            String currentToken = tokenBuffer.removeFirst();
            OffsetAttribute currentOffAtt = offsetBuffer.removeFirst();
            // start is where the current piece begins; len advances in step with idx, so at a
            // separator it is the exclusive end of the piece.
            int start = 0;
            // end index of the current subsequence
            int len = 0;
            for (int idx = 0; idx < currentToken.length(); ) {
                int codePoint = currentToken.charAt(idx);
                if (isSpecialChar(codePoint)) {
                    // A separator with nothing before it in the piece, such as a leading one, only
                    // moves start past itself.
                    if (start != idx) {
                        CharSequence subSeq = currentToken.subSequence(start, len);
                        termAtt.setEmpty().append(subSeq);

                        offsetAtt.setOffset(currentOffAtt.startOffset() + start, currentOffAtt.startOffset() + len);
                        // Example: "a-b" at offsets 10 to 13 emits "a" at 10 to 11 and queues "b"
                        // at 12 to 13; a trailing separator, as in "a-", queues nothing.
                        if (len < currentToken.length() - 1) {
                            tokenBuffer.addFirst(currentToken.substring(len + 1));
                            OffsetAttribute offsetAtt = new OffsetAttributeImpl();
                            offsetAtt.setOffset(currentOffAtt.startOffset() + len + 1, currentOffAtt.endOffset());
                            offsetBuffer.addFirst(offsetAtt);
                        }
                        return true;
                    } else {
                        start++;
                    }
                }
                idx++;
                len++;
            }
            // The last piece had no separator after it, so it is emitted with the token's own end
            // offset. A token made only of separators yields nothing, and the loop moves on to the
            // next buffered token.
            if (start < len) {
                CharSequence subSeq = currentToken.substring(start);
                termAtt.setEmpty().append(subSeq);
                offsetAtt.setOffset(currentOffAtt.startOffset() + start, currentOffAtt.endOffset());
                return true;
            }
        }

        if (tokenBuffer.isEmpty()){
            offsetBuffer.clear();
        }
        return false;
    }

    private boolean isSpecialChar(int codePoint) {
        int idx = Arrays.binarySearch(specialChars, codePoint);
        return idx >= 0 ? true : false;
    }

    private void updateAttributes(int gram, String s) {
        termAtt.setEmpty().append(s);
        // The offsets run from the first gram token's start to the last gram token's end.
        offsetAtt.setOffset(offsetBuffer.get(0).startOffset(), offsetBuffer.get(gram - 1).endOffset());

        for (int i = 0; i < gram; i++){
            tokenBuffer.removeFirst();
            offsetBuffer.removeFirst();
        }
    }

    private String getStr(LinkedList<String> tokenBuffer, int grams) {
        String s = "";
        for (int i = 0; i < grams; i++){
            s += tokenBuffer.get(i) + " ";
        }
        // Tokens are joined with single spaces whatever separated them in the text.
        return s.trim();
    }

    private boolean matches(String doorCandidate) {
        // With no formats configured nothing matches, so the filter only splits at special
        // characters.
        if (StringUtils.isEmpty(doorCandidate) || doorFormats == null){
            return false;
        }

        doorCandidate = doorCandidate.toUpperCase();
        for (Format f : doorFormats){
            if (f.matched(doorCandidate)){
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
