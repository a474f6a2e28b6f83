package com.fenvovel.search.commons.language.transfer;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Normalizes pinyin spellings so that they compare case and diacritic insensitively: "Zhōng",
 * "zhong1" and "ZHONG" all give "zhong". The umlaut u (ü, with or without tone mark) is written
 * "v", as pinyin input does, e.g. "lǜ" gives "lv".
 */
public class PinyinUtils {

    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern TONE_NUMBERS = Pattern.compile("[1-5]");

    private PinyinUtils() {
    }

    public static String convert(String pinyin) {
        if (pinyin == null) {
            return null;
        }
        String s = pinyin.trim().toLowerCase(Locale.ROOT);
        // decompose, so a toned ü becomes u + diaeresis + tone mark
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replace("u\u0308", "v");
        s = COMBINING_MARKS.matcher(s).replaceAll("");
        s = TONE_NUMBERS.matcher(s).replaceAll("");
        return s;
    }
}
