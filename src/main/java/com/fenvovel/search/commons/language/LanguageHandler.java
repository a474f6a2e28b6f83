/*
 * Converts text between simplified and traditional Chinese through ChineseUtils, and reduces
 * Korean syllables to their initial consonants through KoreanChar. The Chinese conversions never
 * pass on an exception: a failure prints a message to standard error and returns the input
 * unchanged.
 */
package com.fenvovel.search.commons.language;

import com.fenvovel.search.commons.language.korean.KoreanChar;
import com.fenvovel.search.commons.language.transfer.ChineseUtils;

import org.apache.commons.lang.StringUtils;

public class LanguageHandler {
    /**
     * convert a non-simplifiedchinese String to Simplified Chinese String
     */
    public static String convertToSimplifiedChinese(String s) {
        String inputString = "";
        try {
            inputString = ChineseUtils.toSimplified(s);
        } catch (Exception e) {
            System.err.println("convertToSimplifiedChinese fail...");
            inputString = s;

        }

        return inputString;

    }

    /**
     * convert a String to Traditional Chinese String
     */
    public static String convertToTraditionalChinese(String s) {
        String inputString = "";
        try {
            inputString = ChineseUtils.toTraditional(s);
        } catch (Exception e) {
            System.err.println("convertToTraditionalChinese fail...");
            inputString = s;
        }
        return inputString;
    }


    /**
     * Korean handler
     */
    public static char convertCharToKoreanInitalSound(char ch) {
        // Characters that are not Hangul syllables, such as Latin letters or digits, pass through
        // unchanged.
        if (!KoreanChar.isSyllable(ch))
            return ch;
        return KoreanChar.getCompatChoseong(ch);
    }

    /**
     * Null or empty input is returned as is; otherwise each char is mapped on its own, so the
     * output has the same length as the input.
     */
    public static String convertStringToKoreanInitalSound(String inputstring) {
        if (StringUtils.isEmpty(inputstring)) {
            return inputstring;
        }

        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < inputstring.length(); i++)
            buff.append(convertCharToKoreanInitalSound(inputstring.charAt(i)));

        return buff.toString();
    }

}
