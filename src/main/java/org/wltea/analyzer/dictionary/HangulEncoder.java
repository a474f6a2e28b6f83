/*
 * Gives each Hangul syllable an ID equal to its offset from KoreanChar's syllable base and places
 * a–z after the syllable count; anything else gets -1.
 */
package org.wltea.analyzer.dictionary;

import com.fenvovel.search.commons.language.korean.KoreanChar;

public class HangulEncoder implements Encoder {
	private static final int KOREAN_CHAR_NUM = KoreanChar.getTotalSyllableCount();

	@Override
	public int getCharNumber() {
		return KOREAN_CHAR_NUM + 26;
	}

	@Override
	public int getEncodingId(char ch) {
		if (ch >= 'a' && ch <= 'z') {
			return KOREAN_CHAR_NUM + (ch - 'a');
		}

		if (KoreanChar.isSyllable(ch)) {
			return ch - KoreanChar.getHangulSyllableBase();
		}

		return -1;
	}
}
