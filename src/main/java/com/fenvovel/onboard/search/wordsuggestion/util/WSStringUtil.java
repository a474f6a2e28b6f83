/*
 * Compares a typed query with a candidate string character by character, and extracts the word a
 * suggestion should offer. match classifies the pair. getMatchedWord uses that class to choose
 * getCurrentWord, getNextWord, getFirstWord or getLastWord, and packs the word, prefix and type
 * into a WSMatchResult. Words are split on the single space character only, and the comparison is
 * case-sensitive.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSMatchType;

/**
 * This class is used for provide some common functions for normalized string.
 *
 */
public class WSStringUtil {

    private final static char SPACE_CHAR = ' ';

    public static WSMatchResult getMatchedWord(String queryWord, String matchWord) {
        WSMatchResult result = new WSMatchResult();

        WSMatchType type = match(queryWord, matchWord);

        if (WSMatchType.PREFIX == type) {
            // The query "main st" against "main street lane" gives the word "street" and the
            // prefix "st".
            result.setWord(getCurrentWord(queryWord, matchWord));
            result.setWordPrefix(getLastWord(queryWord));
            result.setType(WSMatchType.PREFIX);
        } else if (WSMatchType.WORD_PREFIX == type) {
            // A query ending in a space asks for the whole following word, which is reported as
            // NEXT_WORD with an empty prefix.
            result.setWord(getNextWord(queryWord, matchWord));
            result.setType(WSMatchType.NEXT_WORD);
        } else if (WSMatchType.EXACT == type) {
            result.setWord(getLastWord(matchWord));
            result.setWordPrefix(getLastWord(matchWord));
            result.setType(WSMatchType.EXACT);
        } else if (WSMatchType.EMPTY_INPUT == type) {
            // Blank input suggests the candidate's first word.
            result.setWord(getFirstWord(matchWord));
            result.setType(WSMatchType.NEXT_WORD);
        }

        // CONTAIN and MISMATCH keep the defaults: an empty word and prefix, and type MISMATCH.
        return result;
    }

    public static WSMatchType match(String queryWord, String matchWord) {

        // A null or blank candidate never matches, even against blank input.
        if (null == queryWord || null == matchWord || isEmpty(matchWord)) {
            return WSMatchType.MISMATCH;
        }

        if (isEmpty(queryWord)) {
            return WSMatchType.EMPTY_INPUT;
        }

        int i;
        int queryLength = queryWord.length();
        int matchLength = matchWord.length();
        // After the loop, i is the length of the common prefix.
        for (i = 0; i < queryLength && i < matchLength; i++) {
            if (queryWord.charAt(i) != matchWord.charAt(i)) {
                break;
            }
        }

        // No shared first character means no match.
        if (0 == i) {
            return WSMatchType.MISMATCH;
        }

        if (queryLength == matchLength) {
            if (i < queryLength) {
                return WSMatchType.MISMATCH;
            } else {
                return WSMatchType.EXACT;
            }
        } else if (queryLength < matchLength) {
            // A shorter query must be a full prefix of the candidate. If its last character is a
            // space, as in "main " against "main street", the next word is wanted (WORD_PREFIX);
            // otherwise a word is still being typed (PREFIX).
            if (i < queryLength) {
                return WSMatchType.MISMATCH;
            } else {
                if (queryWord.charAt(i - 1) == WSStringUtil.SPACE_CHAR) {
                    return WSMatchType.WORD_PREFIX;
                } else {
                    return WSMatchType.PREFIX;
                }
            }
        } else {
            // A longer query gives CONTAIN when the whole candidate is its prefix, for example
            // "main street" against "main".
            if (i == matchLength) {
                return WSMatchType.CONTAIN;
            } else {
                return WSMatchType.MISMATCH;
            }
        }
    }

    /**
     * Returns the first space strictly after start, or -1 if there is none or the input is
     * invalid; in "a b c", start 0 gives 1 and start 1 gives 3.
     */
    public static int getNextSpaceIndex(String word, int start) {
        if (null == word || word.isEmpty() || start < 0 || start >= word.length()) {
            return -1;
        }

        int next = start;
        do {
            next++;
            if (next >= word.length()) {
                return -1;
            }
        } while (word.charAt(next) != SPACE_CHAR);

        return next;
    }

    /**
     * Returns the nearest space before index, scanning down to position 1. A result of 0 means the
     * index was 0 or no space was found, so a space at position 0 cannot be told apart; in "ab
     * cd", index 4 gives 2.
     */
    public static int getPreSpace(String word, int index) {
        if (null == word || word.isEmpty() || index < 0 || index >= word.length()) {
            return -1;
        }

        if (0 == index) {
            return index;
        }

        int i = index;

        for (i--; i > 0; i--) {
            if (WSStringUtil.SPACE_CHAR == word.charAt(i)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Returns null unless the pair is a PREFIX match; with "main st" and "main street lane",
     * preIndex ends at 4 and i at 11, which yields "street".
     */
    public static String getCurrentWord(String preWord, String matchedWord) {
        WSMatchType type = match(preWord, matchedWord);
        if (WSMatchType.PREFIX != type) {
            return null;
        }

        int start = 0;
        int preIndex = 0;
        int i = 0;
        int preLength = preWord.length();
        int wordLength = matchedWord.length();
        for (; i < preLength && i < wordLength; i++) {
            if (preWord.charAt(i) != matchedWord.charAt(i)) {
                break;
            }
            // Tracks the last space inside the shared part, so the extracted word starts after it.
            if (preWord.charAt(i) == WSStringUtil.SPACE_CHAR) {
                preIndex = i;
            }
        }

        // Extends to the end of the partly typed word in the candidate, stopping at the next space
        // or at the end of the string.
        for (; i < wordLength; i++) {
            if (matchedWord.charAt(i) == WSStringUtil.SPACE_CHAR) {
                break;
            }
        }

        // A preIndex of 0 means no space was seen, so the word starts at 0; a space at position 0
        // is treated the same way.
        if (0 != preIndex) {
            start = preIndex + 1;
        }
        return matchedWord.substring(start, i);
    }

    public static String getNextWord(String queryWord, String matchWord) {
        WSMatchType type = match(queryWord, matchWord);
        if (WSMatchType.WORD_PREFIX != type) {
            return null;
        }

        // The search begins after the query's length; "main " against "main street lane" finds the
        // space at 11 and returns "street".
        int end = getNextSpaceIndex(matchWord, queryWord.length());
        if (-1 == end) {
            // With no later space, the text after the candidate's last space is returned.
            return getLastWord(matchWord);
        }

        return matchWord.substring(queryWord.length(), end);
    }

    public static String getFirstWord(String line) {
        if (null == line || line.isEmpty()) {
            return null;
        }

        int index = line.indexOf(SPACE_CHAR);

        if (-1 == index) {
            return line;
        } else {
            return line.substring(0, index);
        }
    }

    public static String getLastWord(String line) {
        if (null == line || line.isEmpty()) {
            return null;
        }

        // A trailing space yields an empty string; for example, "main " gives "".
        int index = line.lastIndexOf(SPACE_CHAR);
        if (-1 == index) {
            return line;
        } else {
            return line.substring(index + 1);
        }
    }

    /**
     * Whitespace-only strings count as empty, because trim removes them.
     */
    public static boolean isEmpty(String queryWord) {
        if (null == queryWord || queryWord.isEmpty()) {
            return true;
        } else {
            String word = new String(queryWord);
            word = word.trim();
            return word.isEmpty();
        }
    }

    /**
     * Holds the suggested word, the typed fragment it completes and the match type; the defaults
     * are empty strings and MISMATCH.
     */
    public static class WSMatchResult {

        private String word = "";

        private String wordPrefix;

        private WSMatchType type;

        public WSMatchResult() {
            setWordPrefix("");
            type = WSMatchType.MISMATCH;
        }

        public String getWord() {
            return word;
        }

        public void setWord(String word) {
            this.word = word;
        }

        public WSMatchType getType() {
            return type;
        }

        public void setType(WSMatchType type) {
            this.type = type;
        }

        public String getWordPrefix() {
            return wordPrefix;
        }

        public void setWordPrefix(String wordPrefix) {
            this.wordPrefix = wordPrefix;
        }
    }
}
