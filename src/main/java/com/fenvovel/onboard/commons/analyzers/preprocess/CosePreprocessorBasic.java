/*
 * Normalizes text for matching in two ways. preprocess replaces each '&' with the languages'
 * ampersand text, turns listed ASCII punctuation into spaces, lowercases the rest, and returns an
 * empty string when nothing else is left. removeSpecialChars builds a set of variants: one for
 * each special sequence found, with that one rule applied, one with every found rule applied in
 * table order, and the English preprocess result. SPACE_CHARACTER, SPACE_REGEX_PATTERN and
 * REPLACE_CHARACTER are parallel tables and must stay index-aligned.
 */
package com.fenvovel.onboard.commons.analyzers.preprocess;

import com.fenvovel.onboard.commons.datatypes.Language;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class CosePreprocessorBasic implements Preprocessor {
    private static final char SPACE_CHAR = ' ';
    private static final char AMPERSAND_CHAR = '&';
    private static final String EMPTY = "";
    private static final String SPACE = " ";
    private static final String AND = "and";
    /**
     * Arrays.binarySearch needs a sorted array, hence the static sort; '&' and space are absent
     * because preprocessReplaceChars handles them before the lookup.
     */
    private static final char[] punctuationsArr = new char[]{'\'', '\"', '~', '`', '!', '@', '#', '$', '%', '^', '*', '(', ')', '-', '_', '+', '=',
            '[', '{', ']', '}', '\\', '|', ';', ':', ',', '<', '.', '>', '/', '?'};
    static {
        // To use binary search
        Arrays.sort(punctuationsArr);
    }

    private static final String REGEX_FOR_REPLACE_DOT_WITH_NOSPACE = "\\.";
    /**
     * Swallows a run of dots with the spaces around it, so "St . Louis" with a space as
     * replacement becomes "St Louis".
     */
    private final static String REGEX_FOR_REPLACE_DOT_WITH_SPACE = "( *\\.+ *)";

    private final static Pattern PATTERN_AMP = Pattern.compile("&");
    private final static Pattern PATTERN_APOSTROPHE_S = Pattern.compile("'s");
    private final static Pattern PATTERN_APOSTROPHE = Pattern.compile("'");
    private final static Pattern PATTERN_DOUBLEAPOSTROPHE = Pattern.compile("\"");
    private final static Pattern PATTERN_HIPHEN = Pattern.compile("-");
    private final static Pattern PATTERN_UNDERSCORE = Pattern.compile("_");
    private final static Pattern PATTERN_FOR_REPLACE_DOT_WITH_NOSPACE = Pattern.compile(REGEX_FOR_REPLACE_DOT_WITH_NOSPACE);
    private final static Pattern PATTERN_FOR_REPLACE_DOT_WITH_SPACE = Pattern.compile(REGEX_FOR_REPLACE_DOT_WITH_SPACE);

    /**
     * Some sequences appear twice with different replacements, giving two variants each: '&'
     * becomes "and" or nothing, '-' a space or nothing, '.' nothing or a space. For example "A&W"
     * under entry 1 becomes "aandw".
     */
    private static String[] SPACE_CHARACTER = {"'s", "&", "&", "'", "-", "-", ".", ".", "\"", "_"};

    private static Pattern[] SPACE_REGEX_PATTERN = {PATTERN_APOSTROPHE_S, PATTERN_AMP, PATTERN_AMP, PATTERN_APOSTROPHE, PATTERN_HIPHEN,
            PATTERN_HIPHEN, PATTERN_FOR_REPLACE_DOT_WITH_NOSPACE, PATTERN_FOR_REPLACE_DOT_WITH_SPACE, PATTERN_DOUBLEAPOSTROPHE, PATTERN_UNDERSCORE};

    private static String[] REPLACE_CHARACTER = {EMPTY, AND, EMPTY, EMPTY, SPACE, EMPTY, EMPTY, SPACE, SPACE, SPACE};

    private static String preprocessReplaceChars(String str, CharSequence ampersandLocalization) {
        // Doubled capacity leaves room for ampersand text that is longer than the '&' it replaces.
        StringBuilder sb = new StringBuilder(str.length() * 2);
        // Stays true until a character that is not '&', a space or listed punctuation turns up, so
        // "& - ." gives an empty string.
        boolean containerExceptNTMark = true;
        for (int i = 0, len = str.length(); i < len; i++) {
            char ch = str.charAt(i);
            if (ch == AMPERSAND_CHAR) {
                sb.append(ampersandLocalization);
            } else if (ch == SPACE_CHAR) {
                sb.append(ch);
            } else if (isPunctuation(ch)) {
                sb.append(SPACE_CHAR);
            } else {
                containerExceptNTMark = false;
                // Character.toLowerCase maps one char by Unicode rules and ignores the default
                // locale.
                sb.append(Character.toLowerCase(ch));
            }
        }
        // only spaces, ampersands and punctuations found
        if (containerExceptNTMark) {
            return EMPTY;
        }
        return sb.toString();
    }

    /**
     * Pre-processing text which replaces & by the ampersand words of the given languages, e.g. "A&W" -> "A and W" for English,
     * replaces punctuations with spaces and lower-cases the rest.
     * 
     * @param text the text to preprocess
     * @param languages the languages whose ampersand words are used
     * @return the preprocessed text, or an empty string if the text has no other characters
     */
    public String preprocess(String text,Set<Language> languages) {
        // Joins every language's ampersand text with no separator, in the Set's iteration order;
        // an empty set gives empty text, so each '&' then disappears.
        StringBuilder amps = new StringBuilder();
        for (Language lang : languages) {
            amps.append(lang.getAmpersand());
        }
        return preprocessReplaceChars(text, amps);
    }

    @Override
    public List<String> preprocess(String text) {
        return null;
    }

    public String preprocess(String text,Language language) {
        // Fails at once with a clear message rather than later, when getAmpersand is called on
        // null.
        if(language == null){
            throw new NullPointerException("Language is NULL");
        }
        return preprocessReplaceChars(text, language.getAmpersand());
    }

    private final static boolean isPunctuation(char ch) {
        // Check normal alphanumeric characters first.
        if (isAlphanumeric(ch)) {
            return false;
        }

        // if not in array, return value will be negative numbers
        return Arrays.binarySearch(punctuationsArr, ch) >= 0;
    }

    private final static boolean isAlphanumeric(char ch) {
        // The ranges are 'a'-'z', 'A'-'Z' and '0'-'9' only, so accented letters fall through to
        // the punctuation table and are not found there.
        if (ch >= 97 && ch <= 122) {
            return true;
        }
        if (ch >= 65 && ch <= 90) {
            return true;
        }
        if (ch >= 48 && ch <= 57) {
            return true;
        }
        return false;
    }

    public String[] removeSpecialChars(String text) {
        // The set merges variants that come out the same; the returned array has no defined order.
        Set<String> roadSegmentSet = new HashSet<String>();

        for (int i = 0; i < SPACE_CHARACTER.length; i++) {
            // Only sequences present in the text yield a variant, each with one rule;
            // "Rock-n-Roll" gives "rock n roll" under entry 4 and "rocknroll" under entry 5.
            int index = text.indexOf(SPACE_CHARACTER[i]);
            if (index >= 0)
              roadSegmentSet.add(replaceAllSpecialCharSeq(text, i).toLowerCase());
        }

        roadSegmentSet.add(replaceAllSpecialCharAtOnce(text));
        // Always added, even when it is an empty string.
        roadSegmentSet.add(preprocess(text,Language.ENGLISH));
        return roadSegmentSet.toArray(new String[roadSegmentSet.size()]);
    }

    // Applies all replacements whose special chars occur in the source, one after another.
    public String replaceAllSpecialCharAtOnce(String source) {
        // Presence is tested on the original text, but the rules run on the running result, so a
        // later rule can find nothing left. Entry 1 turns '&' into "and", leaving entry 2 nothing;
        // entry 4 leaves entry 5 no hyphens; entry 6 removes every dot before entry 7. Entry 0
        // runs before entry 3, so "Joe's" becomes "Joe".
        int indice[] = new int[SPACE_CHARACTER.length];
        int ii = 0;

        for (int i = 0; i < SPACE_CHARACTER.length; i++) {
            int index = source.indexOf(SPACE_CHARACTER[i]);
            if (index >= 0)
              // there are patterns to replace
              indice[ii++] = i;
        }

        String retval = source;
        for (int k = 0; k < ii; k++) {
          int item = indice[k];
          retval = SPACE_REGEX_PATTERN[item].matcher(retval).replaceAll(REPLACE_CHARACTER[item]);
        }
        // Lowercasing is done once, after all replacements.
        return retval.toLowerCase();
    }

    /**
     * Applies only the rule at that index and leaves case unchanged; the caller lowercases.
     */
    private static String replaceAllSpecialCharSeq(String source, int indice) {
        return SPACE_REGEX_PATTERN[indice].matcher(source).replaceAll(REPLACE_CHARACTER[indice]);
    }
}
