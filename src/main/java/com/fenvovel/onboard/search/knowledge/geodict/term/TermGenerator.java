/*
 * Splits and builds dictionary terms made by joining fixed-width components, with no separators,
 * in the order a TermPattern lists them. The constructor copies each component's width into
 * componentLengthArray. getName and getGeohash first call calculateNameLength, which overwrites
 * the NAME and WORD_COUNT slots for that term. They then walk the widths to cut out one substring.
 * buildTermForIndexing and buildTermForQuery go the other way and append values in pattern order.
 * The width array is instance state that every getName and getGeohash call rewrites before reading
 * it.
 */
package com.fenvovel.onboard.search.knowledge.geodict.term;

import com.fenvovel.onboard.search.knowledge.geodict.util.DicConstants;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TermGenerator {
    /**
     * A null or empty pattern is rejected before parseComponentLength runs, so the width array
     * always has at least one slot.
     */
    public TermGenerator(TermPattern termPattern) {
        if (null != termPattern && termPattern.isValidPattern()) {
            this.pattern = termPattern;
        } else {
            throw new IllegalArgumentException("invalid term pattern");
        }

        parseComponentLength(this.pattern);
    }

    public TermPattern getPattern() {
        return this.pattern;
    }

    public String getName(String termString) {
        // Must run first: it overwrites the NAME and WORD_COUNT widths in the shared array for this
        // term's length and word count (no count digit is written for more than three words).
        calculateNameLength(termString);
        List<TermComponent> metaList = this.pattern.getComponentList();
        String geohash = null;
        int start = 0, end = 0;

        // Each component ends where the previous one ended plus its own width. E.g. NAME+GEOHASH5
        // on "cafe9q8yy" gives NAME width 9-5=4, so this returns "cafe".
        for (int i = 0; i < metaList.size(); i++) {
            TermComponent field = metaList.get(i);
            int length = componentLengthArray[i];

            if (0 == start) {
                end = length;
            } else {
                end += length;
            }

            if (field == TermComponent.NAME) {
                // A term shorter than the fixed widths gives a negative name width, and substring
                // then throws StringIndexOutOfBoundsException.
                geohash = termString.substring(start, end);
            }
            start = end;
        }

        return geohash;
    }

    public String getGeohash(String termString) {
        calculateNameLength(termString);
        List<TermComponent> metaList = this.pattern.getComponentList();
        // Returned unchanged when the pattern has none of GEOHASH3 to GEOHASH7; if it has several,
        // the slice of the last one wins.
        String geohash = DicConstants.EMPTY_GEOHASH;
        int start = 0, end = 0;

        for (int i = 0; i < metaList.size(); i++) {
            TermComponent field = metaList.get(i);
            int length = componentLengthArray[i];

            if (0 == start) {
                end = length;
            } else {
                end += length;
            }

            if (field == TermComponent.GEOHASH3
                    || field == TermComponent.GEOHASH4
                    || field == TermComponent.GEOHASH5
                    || field == TermComponent.GEOHASH6
                    || field == TermComponent.GEOHASH7) {
                geohash = termString.substring(start, end);
            }
            start = end;
        }

        return geohash;
    }

    /**
     * Values are appended as given, with no check that geohash or key match their component
     * widths, and DELIMITER and UNKNOWN add no characters here.
     */
    public String buildTermForIndexing(String name, String geohash, String key) {
        StringBuilder termBuilder = new StringBuilder();
        List<TermComponent> metaList = this.pattern.getComponentList();

        for (TermComponent meta : metaList) {
            switch (meta) {
                case NAME:
                    termBuilder.append(name);
                    break;
                case GEOHASH3:
                case GEOHASH4:
                case GEOHASH5:
                case GEOHASH6:
                case GEOHASH7:
                    //geo hash is optional, only add when avaliable.
                    if (null != geohash) {
                        termBuilder.append(geohash);
                    }
                    break;
                case MASK:
                    //number string is optional, only add when avaliable.
                    if (null != key && !key.isEmpty()) {
                        termBuilder.append(key);
                    }
                    break;
                case WORD_COUNT:
                    // E.g. a name that normalizes to two tokens appends "2"; four or more tokens
                    // give 0, so no digit is written.
                    int wordCount = getWordCount(name);

                    //if word count > 3 then don't support
                    if (0 != wordCount) {
                        termBuilder.append(wordCount);
                    }
                    break;
                default:
                    break;
            }
        }

        return termBuilder.toString();
    }

    /**
     * Here key fills the geohash slot, while MASK, WORD_COUNT and DELIMITER add nothing.
     */
    public String buildTermForQuery(String name, String key) {
        StringBuilder termBuilder = new StringBuilder();
        List<TermComponent> metaList = this.pattern.getComponentList();

        for (TermComponent meta : metaList) {
            switch (meta) {
                case NAME:
                    termBuilder.append(name);
                    break;
                case GEOHASH3:
                case GEOHASH4:
                case GEOHASH5:
                case GEOHASH6:
                case GEOHASH7:
                    //geo hash is optional, only add when avaliable.
                    if (null != key) {
                        termBuilder.append(key);
                    }
                    break;
                default:
                    break;
            }
        }

        return termBuilder.toString();
    }

    public String buildTermForQuery(String name) {
        return name;
    }

    /**
     * Skips the GEOHASH3 to GEOHASH7 and DELIMITER widths before WORD_COUNT to find the
     * count digit. E.g. GEOHASH5+WORD_COUNT+NAME, "9q8yy2coffee bar": the digit at offset 5 is 2
     * and there is one space, so the term is valid.
     */
    public boolean isValidTermString(String term) {
        if (null == term || term.isEmpty()) {
            return false;
        }

        // Spaces are counted over the whole term, so a space anywhere counts as a word break.
        int count = StringUtils.countMatches(term, " ");
        int start = 0;

        // Only geohash and DELIMITER widths move the offset; NAME, MASK or UNKNOWN listed before
        // WORD_COUNT are not skipped.
        for (TermComponent meta : this.pattern.getComponentList()) {
            if (meta.equals(TermComponent.GEOHASH3)
                    || meta.equals(TermComponent.GEOHASH4)
                    || meta.equals(TermComponent.GEOHASH5)
                    || meta.equals(TermComponent.GEOHASH6)
                    || meta.equals(TermComponent.GEOHASH7)) {
                start += meta.getLength();
            } else if (meta.equals(TermComponent.DELIMITER)) {
                start += meta.getLength();
            } else if (meta.equals(TermComponent.WORD_COUNT)) {
                //using space count to check if the word count is correct
                break;
            }
        }

        // An offset at or past the end leaves no character to read as the count digit.
        if (start >= term.length()) {
            return false;
        }

        String numStr = term.substring(start, start + 1);

        if (StringUtils.isNumeric(numStr)) {
            int wordCount = Integer.valueOf(numStr);

            // A digit passes only if it is 1 to 3 and equals the space count plus one, so "0" or
            // "4" always fail.
            if ((wordCount == 1 || wordCount == 2 || wordCount == 3) && (wordCount == count + 1)) {
                return true;
            } else {
                return false;
            }
        } else {
            // With no digit, the term passes only if it has at least three spaces, meaning four or
            // more words, which matches terms built without a count digit.
            if (count >= 3) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the number of whitespace-separated tokens after normalization when it is at most 3,
     * else 0; so 0 covers both no tokens and more than three.
     */
    private int getWordCount(String input) {
        int wordCount = 0;
        input = Util.normalize4IndexBuilding(input);
        String[] tokens = StringUtils.split(input);

        if (tokens.length <= 3) {
            wordCount = tokens.length;
        }

        return wordCount;
    }

    /**
     * Name width = term length minus all other widths, with UNKNOWN counting 0 and WORD_COUNT
     * counting 1 only when the term has at most three words (0 otherwise). E.g. NAME+GEOHASH5
     * with total 9 gives 4.
     */
    private void calculateNameLength(String termString) {
        int length = 0;
        int nameIndex = 0;
        List<TermComponent> metaList = this.pattern.getComponentList();

        for (int i = 0; i < metaList.size(); i++) {
            TermComponent field = metaList.get(i);

            if (field == TermComponent.NAME) {
                nameIndex = i;
            } else if (field == TermComponent.WORD_COUNT) {
                // The count is taken over the whole term string, geohash and digit included, since
                // nothing has been split off yet.
                if (getWordCount(termString) > 0) {
                    length += field.getLength();
                    componentLengthArray[i] = 1;
                } else {
                    componentLengthArray[i] = 0;
                }
            } else {
                length += field.getLength();
            }
        }

        //decide name length
        componentLengthArray[nameIndex] = termString.length() - length;
    }

    /**
     * Seeds each slot from the enum width; NAME starts at Integer.MAX_VALUE and WORD_COUNT at 1
     * until calculateNameLength resizes them for a term.
     */
    private void parseComponentLength(TermPattern pattern) {
        componentLengthArray = new int[pattern.getComponentList().size()];
        int index = 0;

        for (TermComponent meta : pattern.getComponentList()) {
            int length = meta.getLength();
            componentLengthArray[index++] = length;
        }
    }

    private TermPattern pattern;

    /**
     * Holds one width per pattern position, parallel to pattern.getComponentList().
     */
    private int[] componentLengthArray;
}
