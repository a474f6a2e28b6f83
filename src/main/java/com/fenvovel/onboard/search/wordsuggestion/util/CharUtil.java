/*
 * Small character helpers, including building a CharTaggedString by tagging each char of a string
 * with its CharType.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import org.apache.commons.lang.StringUtils;

public class CharUtil {
    private CharUtil() {

    }

    public static boolean equalChars(char x, char y) {
        return Character.toLowerCase(x) == Character.toLowerCase(y);
    }

    public static boolean isSpaceChar(char ch) {
        return Character.isSpaceChar(ch);
    }

    /**
     * Null or empty input returns an empty tagged string; otherwise each UTF-16 char is appended
     * together with its tag, keeping both lists aligned.
     */
    public static CharTaggedString getChatTaggedString(String str) {
        CharTaggedString retTaggedString = new CharTaggedString();
        if (StringUtils.isEmpty(str))
            return retTaggedString;

        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            CharType cht = CharType.getCharType(ch);
            retTaggedString.addChar(ch);
            retTaggedString.addCharType(cht);
        }
        return retTaggedString;
    }
}
