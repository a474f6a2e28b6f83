/*
 * Classifies single characters of query text. Named punctuation constants are grouped into lookup
 * arrays for brackets, general punctuation and delimiters, and predicates test one char against
 * those arrays. The arrays are sorted once in the static initializer so that every lookup can use
 * binary search; the predicates keep no state of their own.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import java.util.Arrays;

public class PunctuationUtil {
    private PunctuationUtil() {}

    /**
     * SPACE_CHAR is not in any lookup array; spaces are detected with Character.isSpaceChar
     * instead.
     */
    public static final char SPACE_CHAR = ' ';
    public static final char HYPHEN = '-';
    public static final char UNDERSCORE = '_';
    public static final char SLASH = '/';
    public static final char BACKSLASH = '\\';
    public static final char COLON = ':';
    public static final char SEMICOLON = ';';
    public static final char COMMA = ',';
    public static final char PLUS = '+';
    public static final char MINUS = '-';
    public static final char ASTERISK = '*';
    public static final char AMPERSAND = '&';
    public static final char AT = '@';
    public static final char APOSTROPHE = '\'';
    public static final char QUOTATION_MARK = '"';
    public static final char PERIOD = '.';
    public static final char EXCLAMATION_MARK = '!';
    public static final char QUESTION_MARK = '?';
    public static final char POUND = '#';
    public static final char PERCENT_SIGN = '%';
    public static final char DOLLAR_SIGN = '$';

    public static final char LEFT_BRACKET = '[';
    public static final char RIGHT_BRACKET = ']';
    public static final char LEFT_PARENTHESIS = '(';
    public static final char RIGHT_PARENTHESIS = ')';
    public static final char LEFT_BRACE = '{';
    public static final char RIGHT_BRACE = '}';

    public static final char CARET = '^';

    /**
     * Holds the three bracket pairs, so isBracket matches any of them: '{' returns true, while '<'
     * returns false.
     */
    private static final char[] BRACKETS =
            new char[] {LEFT_BRACKET, RIGHT_BRACKET, LEFT_PARENTHESIS, RIGHT_PARENTHESIS, LEFT_BRACE, RIGHT_BRACE};

    /**
     * Holds every punctuation constant except SPACE_CHAR. HYPHEN and MINUS are the same char, so
     * that value appears twice, and binary search still finds it.
     */
    private static final char[] CHAR_ARRAY =
            new char[] {    HYPHEN,
                    UNDERSCORE,
                    SLASH,
                    BACKSLASH,
                    COLON,
                    SEMICOLON,
                    COMMA,
                    PLUS,
                    MINUS,
                    ASTERISK,
                    AMPERSAND,
                    AT,
                    APOSTROPHE,
                    QUOTATION_MARK,
                    PERIOD,
                    EXCLAMATION_MARK,
                    QUESTION_MARK,
                    POUND,
                    PERCENT_SIGN,
                    DOLLAR_SIGN,
                    LEFT_BRACKET,
                    RIGHT_BRACKET,
                    LEFT_PARENTHESIS,
                    RIGHT_PARENTHESIS,
                    LEFT_BRACE,
                    RIGHT_BRACE,
                    CARET
            };

    /**
     * Only these five chars, plus Unicode space chars, count as delimiters; a period or an
     * ampersand is not a delimiter here.
     */
    private static final char[] DELIMITER = {HYPHEN, UNDERSCORE, SLASH, BACKSLASH, COMMA};


    private static final char[] IGNORE_LIST = {SEMICOLON};

    static {
        // Arrays.binarySearch requires ascending order. Without this sort, lookups on these
        // hand-ordered arrays could miss chars that are actually present.
        Arrays.sort(BRACKETS);
        Arrays.sort(CHAR_ARRAY);
        Arrays.sort(DELIMITER);
        Arrays.sort(IGNORE_LIST);
    }

    public static boolean isApostrophe(char ch) {
        return APOSTROPHE == ch;
    }

    public static boolean isAmpersand(char ch) {
        return AMPERSAND == ch;
    }

    public static boolean isBracket(char ch) {
        return Arrays.binarySearch(BRACKETS, ch) >= 0;
    }

    /**
     * Matches only round parentheses, unlike isBracket, which also accepts square brackets and
     * braces.
     */
    public static boolean isParentheses(char ch) {
        return LEFT_PARENTHESIS == ch || RIGHT_PARENTHESIS == ch;
    }

    public static boolean isPunctuationChar(char ch) {
        return Arrays.binarySearch(CHAR_ARRAY, ch) >= 0;
    }

    /**
     * @return true if the char is a delimiter or a space char, return false otherwise
     */
    public static boolean isDelimiter(char ch) {
        // Character.isSpaceChar covers Unicode space, line and paragraph separators but not
        // control chars, so '\t' and '\n' return false here.
        return Arrays.binarySearch(DELIMITER, ch) >= 0 || Character.isSpaceChar(ch);
    }

}
