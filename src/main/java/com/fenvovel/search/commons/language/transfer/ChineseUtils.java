package com.fenvovel.search.commons.language.transfer;

import com.ibm.icu.text.Transliterator;

/**
 * Converts Chinese text between traditional and simplified characters (ICU transliteration).
 * Characters that have no other form, and non-Chinese text, stay as they are.
 */
public class ChineseUtils {

    private static final Transliterator TO_SIMPLIFIED = Transliterator.getInstance("Traditional-Simplified");
    private static final Transliterator TO_TRADITIONAL = Transliterator.getInstance("Simplified-Traditional");

    private ChineseUtils() {
    }

    public static String toSimplified(String s) {
        if (s == null) {
            return null;
        }
        synchronized (TO_SIMPLIFIED) {
            return TO_SIMPLIFIED.transliterate(s);
        }
    }

    public static String toTraditional(String s) {
        if (s == null) {
            return null;
        }
        synchronized (TO_TRADITIONAL) {
            return TO_TRADITIONAL.transliterate(s);
        }
    }
}
