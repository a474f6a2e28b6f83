package com.fenvovel.onboard.commons.utils;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * The type arabic number util
 *
 **/
public class ArabicNumberUtil {
    /**
     * Arabic-Indic digits in ascending order, where the index equals the digit value.
     * arabicChars2Number binary-searches this array, so it must stay sorted.
     */
    private final static char[] ARABIC_DIGIT_CHARS = {'\u0660', '\u0661', '\u0662', '\u0663', '\u0664', '\u0665',
            '\u0666', '\u0667', '\u0668', '\u0669'};

    /**
     * Number 2 arabic chars string.
     *
     * @param value the value
     * @return the string
     */
    public static String number2ArabicChars(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }

        StringBuilder sb = new StringBuilder();
        char[] chars = value.toCharArray();
        for (char ch : chars) {
            if (ch >= '0' && ch <= '9') {
                sb.append(ARABIC_DIGIT_CHARS[ch - '0']);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Arabic chars 2 number string.
     *
     * @param value the value
     * @return the string
     */
    public static String arabicChars2Number(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }

        StringBuilder sb = new StringBuilder();
        char[] chars = value.toCharArray();
        for (char ch : chars) {
            int index = Arrays.binarySearch(ARABIC_DIGIT_CHARS, ch);

            if (index >= 0) {
                sb.append(index);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Is arabic number boolean.
     *
     * @param value the value
     * @return the boolean
     */
    public static boolean isArabicNumber(String value) {
        if (StringUtils.isEmpty(value)) {
            return false;
        }

        // True when at least one character is an Arabic-Indic digit, not only when all are.
        return StringUtils.containsAny(value, ARABIC_DIGIT_CHARS);
    }
}
