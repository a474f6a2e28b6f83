/*
 * Rejoins Chinese alley-style door numbers split across three tokens. The first call reads every
 * upstream token into two parallel buffers, and each call then serves from their front. When the
 * first three buffered tokens concatenate to digits, then 弄 or 巷, then digits, they leave as one
 * term with the marker turned into a dash and offsets spanning all three. Otherwise the first
 * token leaves unchanged with its recorded offsets.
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

public final class CNDoorNumberFilter extends TokenFilter {

    private static final int GRAM = 3;
    /**
     * Anchored at both ends, so the joined text must be exactly digits, one marker, digits; with
     * "3a" as the third token the three tokens pass through singly.
     */
    private static final Pattern DOOR_NUMBER_PATTERN = Pattern.compile("^(\\d+)[弄巷](\\d+)$");
    private static final String[] ORI_CHAR = new String[]{"弄", "巷"};
    private static final String[] REPLACEMENT = new String[]{"-", "-"};

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    /**
     * Index i of offsetBuffer holds the offsets of index i of tokenBuffer, so every add and remove
     * must touch both lists.
     */
    private LinkedList<String> tokenBuffer = new LinkedList<>();
    private LinkedList<OffsetAttribute> offsetBuffer = new LinkedList<>();

    public CNDoorNumberFilter(TokenStream input) {
        super(input);
    }

    @Override
    public boolean incrementToken() throws IOException {
        while (input.incrementToken()) {
            char[] tb = termAtt.buffer();
            int length = termAtt.length();
            tokenBuffer.add(new String(tb, 0, length));

            // Copied into a fresh attribute because offsetAtt is shared with the upstream stream
            // and is overwritten by its next token.
            OffsetAttribute newAttribute = new OffsetAttributeImpl();
            newAttribute.setOffset(offsetAtt.startOffset(), offsetAtt.endOffset());
            offsetBuffer.add(newAttribute);
        }

        if (tokenBuffer.isEmpty()) return false;

        if (tokenBuffer.size() >= GRAM) {
            String str = getStr(tokenBuffer, GRAM);
            if (StringUtils.isNotEmpty(str)) {
                if (DOOR_NUMBER_PATTERN.matcher(str).find()) {
                    convertPattern(str);
                    return true;
                }
            }
        }

        if (!tokenBuffer.isEmpty()) {
            final String nextToken = tokenBuffer.removeFirst();

            termAtt.setEmpty().append(nextToken);

            offsetAtt.setOffset(offsetBuffer.getFirst().startOffset(), offsetBuffer.getFirst().endOffset());
            offsetBuffer.removeFirst();
            return true;
        }

        return false;
    }

    /**
     * Convert CN pattern eg. 1弄2 -> 1-2, merging the three buffered tokens into one.
     *
     * @param matchedToken the concatenated tokens that matched the door number pattern
     */
    private void convertPattern(String matchedToken) {
        // Each marker maps to the dash at the same index in REPLACEMENT; for tokens "12", "弄", "3"
        // the joined "12弄3" becomes "12-3", starting where "12" starts and ending where "3" ends.
        String newToken = StringUtils.replaceEach(matchedToken, ORI_CHAR, REPLACEMENT);

        termAtt.setEmpty().append(newToken);
        offsetAtt.setOffset(offsetBuffer.get(0).startOffset(), offsetBuffer.get(GRAM - 1).endOffset());

        for (int i = 0; i < GRAM; i++) {
            tokenBuffer.removeFirst();
            offsetBuffer.removeFirst();
        }
    }

    private String getStr(LinkedList<String> tokenBuffer, int size) {
        String s = "";
        for (int i = 0; i < size; i++) {
            s += tokenBuffer.get(i);
        }
        s = s.trim();
        return s;
    }

    /**
     * Empties both buffers so a reused filter starts the next stream without tokens left over from
     * the previous one.
     */
    @Override
    public void reset() throws IOException {
        input.reset();
        tokenBuffer.clear();
        offsetBuffer.clear();
    }
}
