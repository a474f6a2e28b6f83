/*
 * Offers the Chinese and Korean conversions of LanguageHandler by direct delegation. It also adds
 * a conversion of Korean initial consonants to their compatibility form through KoreanChar.
 */
package com.fenvovel.search.commons.language;

import com.fenvovel.search.commons.language.korean.KoreanChar;

import org.apache.commons.lang.StringUtils;

public final class LanguageConverter {
    public static String convertToSimplifiedChinese(String str) {
        return LanguageHandler.convertToSimplifiedChinese(str);
    }

    public static String convertToTraditionalChinese(String str) {
        return LanguageHandler.convertToTraditionalChinese(str);
    }

    public static char convertCharToKoreanInitalSound(char ch) {
        return LanguageHandler.convertCharToKoreanInitalSound(ch);
    }

    public static String convertStringToKoreanInitalSound(String inputstring) {
        return LanguageHandler.convertStringToKoreanInitalSound(inputstring);
    }

    /**
     * Null or empty input is returned unchanged; otherwise the char overload converts each char
     * alone, so the string keeps its length.
     */
    public static String convertKoreanNormalInitalSound2CompatInitSound(String inputstring) {
        if (StringUtils.isEmpty(inputstring)) {
            return inputstring;
        }
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < inputstring.length(); i++) {
            buff.append(convertKoreanNormalInitalSound2CompatInitSound(inputstring.charAt(i)));
        }
        return buff.toString();
    }

    public static char convertKoreanNormalInitalSound2CompatInitSound(char ch) {
        return KoreanChar.convertNormalChoseong2CompatChoseong(ch);
    }
}
