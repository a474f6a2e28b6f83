/*
 * Buffers the whole upstream stream, then on each call tests the first two buffered tokens, then
 * the first one alone, against door-number and street knowledge for the configured countries. A
 * match leaves as one term spanning the offsets of its tokens. Otherwise the first token is cut at
 * its first special character that follows some text, and the remainder goes back to the buffer
 * front with shifted offsets, so it is tested again on the next call.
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
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;

/**
 * Keeps grams of up to two tokens whole if they are door numbers, door number ranges,
 * directions or street types/prefixes/suffixes; CJK tokens are joined without a space.
 * Other tokens are split on special characters, and an 's suffix loses its apostrophe.
 */
public final class KnowledgeFilter extends TokenFilter {

    private StreetTypeAndDirections streetTypeAndDirections;

    /**
     * May be null or empty; then matches always returns false and every token is only split.
     */
    private List<ACCountry> countries;

    private static final int GRAMS = 2;
    private static final int[] specialChars = new int[]{
            '(', ')', ',', '\\', '|', '"', '*', '-', '.', '\'', '/', ' '
    };
    private static final Pattern DOOR_RANGE_PATTERN = Pattern.compile("^(\\d+)(-|~)(\\d+)$");
    /**
     * Covers CJK unified ideographs up to U+9FBF only; because find() is used, a token with any
     * one such character counts as CJK in getStr.
     */
    private static final Pattern CJKChar = Pattern.compile("[\\u4E00-\\u9FBF]+");
    static {
        Arrays.sort(specialChars);
    }

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private LinkedList<String> tokenBuffer = new LinkedList<>();
    private LinkedList<OffsetAttribute> offsetBuffer = new LinkedList<>();

    public KnowledgeFilter(TokenStream input, List<ACCountry> countries) {
        super(input);
        this.countries = countries;
        streetTypeAndDirections = new StreetTypeAndDirections(countries);
    }

    /**
     * Countries come from ContextualModelConfig for the language code, and the language is also
     * handed to StreetTypeAndDirections.
     */
    public KnowledgeFilter(TokenStream input, ACLanguage language) {
        super(input);
        this.countries = ContextualModelConfig.getModelCountries(language.getLanguage());
        streetTypeAndDirections = new StreetTypeAndDirections(countries, language);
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

        if (tokenBuffer.isEmpty()) return false;

        // A single token such as "7100-7112" is tested before any split, so a door range survives
        // whole instead of being cut at the dash.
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

            int start = 0;
            int end = 0;
            int tokenCharIdx = 0;
            boolean hasSuffixS = false;

            while (tokenCharIdx < currentToken.length()) {
                if (isSpecialChar(currentToken.charAt(tokenCharIdx))) {
                    // An apostrophe followed by s at the token's end or before a space is not a
                    // cut point, so "Joe's" leaves as "Joes" through the tail branch below. The
                    // space after such an s still cuts, and a piece cut there keeps its
                    // apostrophe.
                    if (tokenCharIdx + 1 < currentToken.length()
                        && currentToken.charAt(tokenCharIdx + 1) == 's'
                        && currentToken.charAt(tokenCharIdx) == '\''
                        && (currentToken.length() == tokenCharIdx + 2 || currentToken.charAt(tokenCharIdx + 2) == ' ')) {
                        hasSuffixS = true;
                    } else {
                        if (start != tokenCharIdx) {
                            CharSequence immediateToken = currentToken.subSequence(start, end);
                            termAtt.setEmpty().append(immediateToken);
                            offsetAtt.setOffset(currentBuffer.startOffset() + start, currentBuffer.startOffset() + end);

                            if (end < currentToken.length() - 1) {
                                // Pushes the remainder back only if its start offset stays within
                                // the token's end offset. This fails when the term text is longer
                                // than the span its offsets cover, and then the remainder is
                                // printed to standard output and not emitted.
                                if (currentBuffer.startOffset() + end + 1 <= currentBuffer.endOffset()) {
                                    tokenBuffer.addFirst(currentToken.substring(end + 1));

                                    OffsetAttribute newAttribute = new OffsetAttributeImpl();
                                    newAttribute.setOffset(currentBuffer.startOffset() + end + 1, currentBuffer.endOffset());
                                    offsetBuffer.addFirst(newAttribute);
                                } else {
                                    System.out.println("currentToken=" + currentToken
                                            + ", start=" + (currentBuffer.startOffset() + end + 1)
                                            + ", end=" + currentBuffer.endOffset());
                                }
                            }
                            return true;
                        }
                        else {
                            start++;
                        }
                    }
                }
                tokenCharIdx++;
                end++;
            }
            if (start < end) {
                // Only a piece running to the token's end gets every "'s" turned into "s"; the
                // offsets are not narrowed, so "Joes" still spans the five characters of "Joe's".
                String immediateToken = hasSuffixS ? currentToken.substring(start).replace("'s", "s") : currentToken.substring(start);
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

    /**
     * Tokens containing a CJK character are appended without a trailing space: "中山" and "路" give
     * "中山路", "路" and "12" give "路12", while "12" and "号" give "12 号".
     */
    private String getStr(LinkedList<String> tokenBuffer, int size) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (CJKChar.matcher(tokenBuffer.get(i)).find())
                s.append(tokenBuffer.get(i));
            else s.append(tokenBuffer.get(i)).append(" ");
        }
        return s.toString().trim();
    }

    private boolean matches(String str) {
        if (StringUtils.isEmpty(str) || countries == null || countries.isEmpty()) {
            return false;
        }
        // Uppercased with the root locale only for the checks; the emitted term keeps its original
        // case.
        str = str.toUpperCase(Locale.ROOT);
        for (ACCountry country : countries) {
            // Taiwan is skipped for single door numbers but still counts for the two ends of a
            // range below.
            if ((country != ACCountry.TAIWAN) && DoorNumberIdentifier.isDoorNumber(str, null, country)) {
                return true;
            }
        }
        //door number ranges like 7100-7112
        Matcher matcher = DOOR_RANGE_PATTERN.matcher(str);
        // Both ends must be door numbers for the same country, so "7100-7112" checks "7100" and
        // "7112". A tilde also separates a range, though it is not a cut character.
        if (matcher.find()) {
            for (ACCountry country : countries) {
                if  (DoorNumberIdentifier.isDoorNumber(matcher.group(1), null, country) && DoorNumberIdentifier.isDoorNumber(matcher.group(3), null, country)) {
                    return true;
                }
            }
        }
        // The four knowledge checks run in turn, and any one that returns true keeps the gram
        // whole.
        if (streetTypeAndDirections.containsDirection(str)) return true;
        if (streetTypeAndDirections.containsStrongStreetType(str)) return true;
        if (streetTypeAndDirections.containsStreetSuffix(str)) return true;

        return streetTypeAndDirections.containsStreetPrefix(str);
    }

    @Override
    public void reset() throws IOException {
        input.reset();
        tokenBuffer.clear();
        offsetBuffer.clear();
    }
}
