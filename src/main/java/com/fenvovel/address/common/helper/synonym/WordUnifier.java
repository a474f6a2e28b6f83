package com.fenvovel.address.common.helper.synonym;

import org.apache.commons.lang.StringUtils;

/**
 *         This class is used for processing the word applying the standard rule which is called **unification rule**.
 *         The rule is pretty simple. It aims to trim out the duplicated continuous characters in word.
 *         For example: it will unify "beijjing" into "beijing".
 *         "ZARRAIN" and "ZARAIN" into "ZARAIN".
 */
public class WordUnifier {
    public static String unifyWord(String word) {
        String result = word;

        // Null, blank, and words under three characters are returned unchanged.
        if (StringUtils.isBlank(word) || word.length() < 3)
            return result;

        char theLastChar = '\0';
        StringBuilder buffer = new StringBuilder(word.length());
        boolean flag = false;

        // contracting two or more duplicates by only one
        for (int i = 0; i < word.length(); ++i) {
            char theChar = word.charAt(i);

            // The comparison is case-sensitive, so "Aa" stays as it is. Any repeated character
            // collapses, including digits: "1100" becomes "10". flag lets the original instance be
            // returned when nothing changed.
            if (theLastChar == theChar) {
                flag = true;
                continue;
            } else {
                buffer.append(theChar);
                theLastChar = theChar;
            }
        }

        if (flag)
            result = buffer.toString();
        return result;
    }
}
