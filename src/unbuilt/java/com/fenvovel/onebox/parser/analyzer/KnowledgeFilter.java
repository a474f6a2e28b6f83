/*
 * Groups door numbers, door ranges and street vocabulary into single tokens and splits all other
 * tokens at punctuation. Each call drains upstream tokens into index-aligned term and offset
 * buffers, then tests the first two buffered tokens joined by a space, then the first alone,
 * through matches. A match is emitted whole with spanning offsets. Otherwise the head token is cut
 * at its first separator and the remainder is pushed back to the buffer head for the next call,
 * where it is tested again. Apostrophe-s at a word end is kept inside the piece and rewritten as
 * "s".
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;

public final class KnowledgeFilter extends TokenFilter {

    /**
     * Built from the same countries at construction; used for direction and street-type checks in
     * matches.
     */
    private StreetTypeAndDirections streetTypeAndDirections;
    private List<ACCountry> countries;
    private static final int GRAMS = 2;

    // utf-8 code for representation
    private static final int[] specialChars = new int[]{'(', ')', ',', '\\', '|', '"', '*', '-', '.', '\'', '/', ' '};

    /**
     * Matches a whole candidate of digits, a hyphen or tilde, then digits; e.g. "12-14" gives
     * groups "12" and "14". Because matching runs before the split at '-', a range that the
     * tokenizer left whole reaches this pattern intact.
     */
    private static final Pattern DOOR_RANGE_PATTERN = Pattern.compile("^(\\d+)(-|~)(\\d+)$");

    static {
        Arrays.sort(specialChars);
    }

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

    private LinkedList<String> tokenBuffer = new LinkedList<String>();
    private LinkedList<OffsetAttribute> offsetBuffer = new LinkedList<OffsetAttribute>();

    public KnowledgeFilter(TokenStream input, List<ACCountry> countries) {
        super(input);
        this.countries = countries;
        streetTypeAndDirections = new StreetTypeAndDirections(countries);
    }

    public KnowledgeFilter(TokenStream input, ACLanguage language) {
        super(input);
        // If the language yields null or no countries, matches returns false for every candidate,
        // even for street types and directions.
        this.countries = ContextualModelConfig.getModelCountries(language.getLanguage());
        streetTypeAndDirections = new StreetTypeAndDirections(countries, language);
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

        // Example: with buffer ["main", "st"], the text "main st" is tested first, then "main"
        // alone.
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
            int start = 0;
            // end index of the current subsequence
            int len = 0;
            // Set once the token has an apostrophe followed by "s" at its end or before a space.
            // The apostrophe is then not treated as a separator, and every "'s" in the emitted
            // piece becomes "s".
            boolean ignoreS = false;
            for (int idx = 0; idx < currentToken.length(); ) {
                int codePoint = currentToken.charAt(idx);
                if (isSpecialChar(codePoint)) {
                    // Example: "joe's" sets ignoreS, is not split at the apostrophe and is emitted
                    // as "joes"; "joe's-bar" emits "joes" and queues "bar".
                    if ((idx + 1 < currentToken.length() && currentToken.charAt(idx + 1) == 's' && currentToken.charAt(idx) == '\'') &&
                            (currentToken.length() == idx + 2 || currentToken.charAt(idx + 2) == ' ')) {
                        ignoreS = true;
                    } else if (start != idx) {
                        CharSequence subSeq = currentToken.subSequence(start, len);
                        termAtt.setEmpty().append(ignoreS ? subSeq.toString().replace("'s", "s") : subSeq);

                        offsetAtt.setOffset(currentOffAtt.startOffset() + start, currentOffAtt.startOffset() + len);
                        if (len < currentToken.length() - 1) {
                            // The remainder is queued only while its computed start stays within
                            // the token's end offset; otherwise it is dropped and printed to
                            // standard output.
                            if (currentOffAtt.startOffset() + len + 1 <= currentOffAtt.endOffset()){
                                tokenBuffer.addFirst(currentToken.substring(len + 1));
                                OffsetAttribute offsetAtt = new OffsetAttributeImpl();
                                offsetAtt.setOffset(currentOffAtt.startOffset() + len + 1, currentOffAtt.endOffset());
                                offsetBuffer.addFirst(offsetAtt);
                            } else {
                                System.out.println("currentToken=" + currentToken + ", start=" + (currentOffAtt.startOffset() + len + 1) +
                                        ", end=" + currentOffAtt.endOffset());
                            }
                        }
                        return true;
                    } else {
                        start++;
                    }
                }
                idx++;
                len++;
            }
            // The last piece had no separator after it, so it keeps the token's own end offset. A
            // token made only of separators yields nothing here, and the loop moves on to the next
            // buffered token.
            if (start < len) {
                String subSeq = "";
                if (ignoreS){
                    subSeq = currentToken.substring(start).replace("'s", "s");
                } else {
                    subSeq = currentToken.substring(start);
                }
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
        return s.trim();
    }

    private boolean matches(String doorCandidate) {
        if (StringUtils.isEmpty(doorCandidate) || countries == null || countries.isEmpty()){
            return false;
        }

        // Upper-cased for door and street checks, though the emitted token keeps the text as it
        // was buffered.
        doorCandidate = doorCandidate.toUpperCase();

        // A door number valid for any listed country is enough.
        for (ACCountry country : countries) {
            if (DoorNumberIdentifier.isDoorNumber(doorCandidate, country)){
                return true;
            }
        }
        Matcher matcher = DOOR_RANGE_PATTERN.matcher(doorCandidate);
        if (matcher.find()){
            // Both ends of a range must be door numbers for the same country.
            for (ACCountry country : countries) {
                if (DoorNumberIdentifier.isDoorNumber(matcher.group(1), country) && DoorNumberIdentifier.isDoorNumber(matcher.group(3), country)){
                    return true;
                }
            }
        }

        // A candidate that StreetTypeAndDirections recognises as a direction, strong street type,
        // suffix or prefix is also emitted as one token, so a recognised pair is not split.
        if (streetTypeAndDirections.containsDirection(doorCandidate)
                || streetTypeAndDirections.containsStrongStreetType(doorCandidate)
                || streetTypeAndDirections.containsStreetSuffix(doorCandidate)
                || streetTypeAndDirections.containsStreetPrefix(doorCandidate)){
            return true;
        }

        return false;
    }

    @Override
    public void reset() throws IOException {
        // Both buffers are cleared with the input, since tokens left over from a previous stream
        // would otherwise be emitted first.
        input.reset();
        tokenBuffer.clear();
        offsetBuffer.clear();
    }
}
