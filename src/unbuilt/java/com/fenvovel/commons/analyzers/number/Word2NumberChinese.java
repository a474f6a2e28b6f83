/*
 * Turns Chinese numerals, their financial forms, Roman numeral characters and plain digits into
 * digit strings. tokenize splits the input so that each ideograph becomes its own token.
 * word2NumberTranslating then copies non-numeric tokens and passes each numeric run to
 * findMaxNumber. findMaxNumber always merges a run into one number with concatIntegers, after
 * scaling by a following 千, 百 or 十.
 */
package com.fenvovel.commons.analyzers.number;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class Word2NumberChinese extends Word2NumberTranslater {

	/**
	 * 十, 百 and 千 and their financial forms also have plain values here, so a run that starts with
	 * 十 reads it as 10.
	 */
	protected static Hashtable<String, String> word2Number = null;

	static {
		word2Number = new Hashtable<String, String>();

		word2Number.put("零", "0");
		word2Number.put("〇", "0");

		word2Number.put("一", "1");
		word2Number.put("壹", "1");
		word2Number.put("Ⅰ", "1");

		word2Number.put("二", "2");
		word2Number.put("贰", "2");
		word2Number.put("Ⅱ", "2");

		word2Number.put("三", "3");
		word2Number.put("叁", "3");
		word2Number.put("Ⅲ", "3");

		word2Number.put("四", "4");
		word2Number.put("肆", "4");
		word2Number.put("Ⅳ", "4");

		word2Number.put("五", "5");
		word2Number.put("伍", "5");
		word2Number.put("Ⅴ", "5");

		word2Number.put("六", "6");
		word2Number.put("陆", "6");
		word2Number.put("Ⅵ", "6");

		word2Number.put("七", "7");
		word2Number.put("柒", "7");
		word2Number.put("Ⅶ", "7");

		word2Number.put("八", "8");
		word2Number.put("捌", "8");
		word2Number.put("Ⅷ", "8");

		word2Number.put("九", "9");
		word2Number.put("玖", "9");
		word2Number.put("Ⅸ", "9");

		word2Number.put("十", "10");
		word2Number.put("拾", "10");
		word2Number.put("Ⅹ", "10");

		word2Number.put("百", "100");
		word2Number.put("佰", "100");

		word2Number.put("千", "1000");
		word2Number.put("仟", "1000");
	}

	private static int scanDigitBorder(String strInput, int strLen) {
		for (int i = 0; i < strLen; i++) {
			if (!Character.isDigit(strInput.charAt(i)))
				return i;
		}
		return strLen;
	}

	/**
	 * Only all-digit words count; unlike Word2NumberEnglish, no ordinal suffix is accepted.
	 */
	private static boolean isInteger(String word) {
		int wordLen = word.length();
		int borderPos = Word2NumberChinese.scanDigitBorder(word, wordLen);
		if (borderPos == 0) {
			// Not a digit
			return false;
		} else if (borderPos == wordLen){
			// Pure digits
			return true;
		}else {
			return false;
		}
	}

	private String translateNumericTerm(String strInput) {
		if (strInput == null)
			return null;

		if (isInteger(strInput)) {
			return strInput;
		}
		return word2Number.get(strInput);
	}

	/**
	 * two valid integers, simply concat them
	 */
	private long strictConcatIntegers(long i, long j) {
		long result = 0;
		Long.toString(i).concat(Long.toString(j));
		String str = null;
		// -1 is findMaxNumber's unset marker, so the first value is returned alone. A
		// concatenation too large for a long is reported and gives 0.
		if (i != -1) {
			str = Long.toString(i).concat(Long.toString(j));
		} else {
			str = Long.toString(j);
		}
		try {
			result = Long.parseLong(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Concat two integers. For example, 23, 5 => 235; 1000, 500 => 1500
	 * 
	 * @param i
	 *            Higher digit
	 * @param j
	 *            Lower digit
	 */
	private long concatIntegers(long i, long j) {
		// Adds when i's trailing digits over j's width are all zero and joins the digits
		// otherwise: 20 and 3 give 23 for 二 十 三, and 3000 and 500 give 3500.
		if (i > j) {
			// Check whether i ends with 0 or not
			String str1 = Long.toString(i);
			String str2 = Long.toString(j);

			int len2 = str2.length();

			boolean highTailZero = true;
			int lenDelta = str1.length() - len2;

			int startCharPos = lenDelta > 0 ? lenDelta : 0;
			for (int k = str1.length(); k > startCharPos; --k) {
				char curChar = str1.charAt(k - 1);
				if (curChar != '0') {
					highTailZero = false;
					break;
				}
			}
			if (highTailZero) {
				return i + j;
			} else {
				return strictConcatIntegers(i, j);
			}
		} else {
			return strictConcatIntegers(i, j);
		}
	}

	/**
	 * Convert a string to integer such as from "2345" to 2345; parsing stops
	 * at the first non-digit character
	 * 
	 * @param str
	 *            String to be converted
	 * @return Converted integer
	 */
	private long string2Int(String str) {
		long retVal = 0;

		try {
			for (int i = 0; i < str.length(); ++i) {
				char curChar = str.charAt(i);
				if (curChar < '0' || curChar > '9') {
					str = str.substring(0, i);

					break;
				}
			}
			retVal = Long.parseLong(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Returns the index of the first unconsumed word, after adding the run's value to
	 * translatedTokens. For 十 五, 十 is 10 with no multiplier after it, and concatIntegers(10, 5)
	 * gives 15.
	 */
	private int findMaxNumber(ArrayList<String> wordList, int startIdx,
			ArrayList<String> translatedTokens) {
		long curNumber = -1;
		int i = startIdx;
		int wordListSize = wordList.size();

		for (; i < wordListSize; i++) {
			String curWord = wordList.get(i);
			String curNumericTerm = translateNumericTerm(curWord);
			long curNum = 0;

			if (curNumericTerm == null) { // Not a numeric term anymore
				// The caller only starts a run on a numeric word, so curNumber is already set by
				// the time a non-numeric word is seen.
				translatedTokens.add(Long.toString(curNumber));
				curNumber = -1;

				return i;
			} else {
				curNum = string2Int(curNumericTerm);
			}

			// Check whether this is the last element of the term
			if (i == wordListSize - 1) {
				translatedTokens.add(Long.toString(concatIntegers(curNumber,
						curNum)));
				curNumber = -1;

				return i + 1;
			}

			// A following 千, 百 or 十 scales the current value and is consumed, so 二 千 gives 2000.
			if (wordList.get(i + 1).equalsIgnoreCase("千")
					|| wordList.get(i + 1).equalsIgnoreCase("仟")) {
				curNum *= 1000;
				++i;
			} else if (wordList.get(i + 1).equalsIgnoreCase("百")
					|| wordList.get(i + 1).equalsIgnoreCase("佰")) {
				curNum *= 100;
				++i;
			} else if (wordList.get(i + 1).equalsIgnoreCase("十")
					|| wordList.get(i + 1).equalsIgnoreCase("拾")) {
				curNum *= 10;
				++i;
			}

			if (curNumber == -1) {
				// This is the first time
				curNumber = curNum;
			} else {
				curNumber = concatIntegers(curNumber, curNum);
			}
		}

		// Reached only when a multiplier was the last word, as with 三 百 at the end of the input.
		if (curNumber >= 0) {
			translatedTokens.add(Long.toString(curNumber));
			curNumber = -1;
		}

		return i;
	}

	@Override
	protected ArrayList<String> word2NumberTranslating(
			ArrayList<String> wordList, boolean isKeepRangeSymbol) {
		// isKeepRangeSymbol is not used, so numbers are always merged.
		ArrayList<String> translatedTokens = new ArrayList<String>();
		int i = 0;
		int posRightShift = 0;
		int wordListSize = wordList.size();

		while (i < wordListSize) {
			String curWord = wordList.get(i);
			String curNumericTerm = translateNumericTerm(curWord);
			if (curNumericTerm == null) {
				translatedTokens.add(wordList.get(i));
				++i;
			} else {
				posRightShift = findMaxNumber(wordList, i, translatedTokens);
				if (posRightShift < wordListSize) {
					i = posRightShift; // continue search
				} else {
					break; // the end of word list
				}
			}
		}

		return translatedTokens;
	}

	@Override
	protected Tokenizer stringTokenizing(String srcString) {
		StringReader stringReader = new StringReader(srcString);
		return new StandardTokenizer(Version.LUCENE_45, stringReader);
	}

	@Override
	public ArrayList<String> tokenize(String input) {
		ArrayList<String> retTokens = new ArrayList<String>(input.length());
		// Characters are classed one char at a time. Ideographs become one-character tokens and
		// kana are dropped. Each run of other characters is trimmed and passed to the inherited
		// tokenize.
		for(int i = -1; ++i < input.length();){
			int cp = input.codePointAt(i);
			if(isIdeographs(cp)) {
				retTokens.add(input.substring(i, i + 1));
			} else if(!isKana(cp)) { // Hiragana & Katakana are skipped
				// Collect the run of other characters and tokenize it as a whole
				int startIdx = i;
				while(++i < input.length()){
					int nextCp = input.codePointAt(i);
					if(isIdeographs(nextCp) || isKana(nextCp)) {
						break;
					}
				}
				retTokens.addAll(super.tokenize(input.substring(startIdx, i).trim()));
				--i; // revisit the character that ended the run
			}
		}
		return retTokens;
	}

	/**
	 * Covers the basic CJK block, Extension A and the Private Use Area. Code points outside these
	 * ranges, supplementary ideographs included, join the runs of other characters.
	 */
	private static boolean isIdeographs(int chr) {
		return (chr >= 0x4E00 && chr <= 0x9FFF) ||  // CJK Ideographs
			    (chr >= 0x3400 && chr <= 0x4DBF) ||  // CJK Ideograph Extension A
			    (chr >= 0xE000 && chr <= 0xF8FF);    // Private Use Area
	}

	/**
	 * Hiragana and Katakana blocks: these characters end a run of other characters and are
	 * otherwise skipped.
	 */
	private static boolean isKana(int chr){
		return (chr >= 0x3040 && chr <= 0x309F) ||  // Hiragana
			    (chr >= 0x30A0 && chr <= 0x30FF);    // Katakana
	}
}
