package org.wltea.analyzer.core;

/**
 * Character classes and normalization for segmentation.
 */
final class CharacterUtil {

	private CharacterUtil() {
	}

	static boolean isArabicNumber(char c) {
		return c >= '0' && c <= '9';
	}

	static boolean isEnglishLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	static boolean isChinese(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}

	static boolean isHangul(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HANGUL;
	}

	/**
	 * Japanese kana and other CJK chars that are segmented one by one.
	 */
	static boolean isOtherCJK(char c) {
		Character.UnicodeScript script = Character.UnicodeScript.of(c);
		return script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA;
	}

	/**
	 * Full-width ASCII forms and the ideographic space become their half-width forms.
	 */
	static char toHalfWidth(char c) {
		if (c == '\u3000') {
			return ' ';
		}
		if (c >= '\uFF01' && c <= '\uFF5E') {
			return (char) (c - 0xFEE0);
		}
		return c;
	}
}
