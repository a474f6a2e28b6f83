package com.fenvovel.search.commons.language.korean;

/**
 * Hangul syllables (U+AC00 to U+D7A3) and their parts. A syllable is composed as
 * base + (choseong * 21 + jungseong) * 28 + jongseong.
 */
public class KoreanChar {

    private static final char HANGUL_SYLLABLE_BASE = '\uAC00';
    private static final int JUNGSEONG_COUNT = 21;
    private static final int JONGSEONG_COUNT = 28;
    private static final int TOTAL_SYLLABLE_COUNT = 19 * JUNGSEONG_COUNT * JONGSEONG_COUNT;

    /**
     * The 19 initial consonants as compatibility jamo (U+3131 block), in choseong order.
     */
    private static final char[] COMPAT_CHOSEONG = {
        '\u3131', '\u3132', '\u3134', '\u3137', '\u3138', '\u3139', '\u3141', '\u3142', '\u3143', '\u3145',
        '\u3146', '\u3147', '\u3148', '\u3149', '\u314A', '\u314B', '\u314C', '\u314D', '\u314E'
    };

    private KoreanChar() {
    }

    public static char getHangulSyllableBase() {
        return HANGUL_SYLLABLE_BASE;
    }

    /**
     * 11172
     */
    public static int getTotalSyllableCount() {
        return TOTAL_SYLLABLE_COUNT;
    }

    public static boolean isSyllable(char ch) {
        return ch >= HANGUL_SYLLABLE_BASE && ch < HANGUL_SYLLABLE_BASE + TOTAL_SYLLABLE_COUNT;
    }

    /**
     * True for the initial consonants of the Hangul Jamo block (U+1100 to U+1112).
     */
    public static boolean isChoseong(char ch) {
        return ch >= '\u1100' && ch <= '\u1112';
    }

    /**
     * True for the compatibility jamo that are initial consonants, e.g. 'ㅎ'.
     */
    public static boolean isCompatChoseong(char ch) {
        for (char c : COMPAT_CHOSEONG) {
            if (c == ch) {
                return true;
            }
        }
        return false;
    }

    /**
     * The initial consonant of a syllable as a compatibility jamo, e.g. '한' gives 'ㅎ'; 0 for a
     * char that is no syllable.
     */
    public static char getCompatChoseong(char syllable) {
        if (!isSyllable(syllable)) {
            return 0;
        }
        int index = (syllable - HANGUL_SYLLABLE_BASE) / (JUNGSEONG_COUNT * JONGSEONG_COUNT);
        return COMPAT_CHOSEONG[index];
    }
}
