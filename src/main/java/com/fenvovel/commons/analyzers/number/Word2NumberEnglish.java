/*
 * Turns English number words, ordinals and digit tokens in a token list into digit strings.
 * word2NumberTranslating walks the tokens, copying non-numeric ones and handing each run of
 * numeric ones to findMaxNumber. findMaxNumber appends the run's value to the shared output list
 * and returns where scanning resumes. Within a run, each word is resolved through isInteger and
 * the word2Number table and converted by string2Int. The value is then scaled by a following
 * hundred or thousand and merged by concatIntegers. stringTokenizing supplies the Lucene
 * tokenizer.
 */
package com.fenvovel.commons.analyzers.number;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class Word2NumberEnglish extends Word2NumberTranslater {

	/**
	 * Lookups match keys exactly, so case matters. Misspelled variants and apostrophe forms such
	 * as 2'nd map to the same value as the correct word.
	 */
	public static Hashtable<String, String> word2Number = null;

	static {
		word2Number = new Hashtable<String, String>();
		word2Number.put("zero", "0");
		word2Number.put("one", "1");
		word2Number.put("first", "1");
		word2Number.put("1st", "1");
		word2Number.put("1'st", "1");
		word2Number.put("two", "2");
		word2Number.put("second", "2");
		word2Number.put("2nd", "2");
		word2Number.put("2'nd", "2");
		word2Number.put("three", "3");
		word2Number.put("third", "3");
		word2Number.put("3rd", "3");
		word2Number.put("3'rd", "3");
		word2Number.put("four", "4");
		word2Number.put("fourth", "4");
		word2Number.put("4th", "4");
		word2Number.put("4'th", "4");
		word2Number.put("five", "5");
		word2Number.put("fifth", "5");
		word2Number.put("5th", "5");
		word2Number.put("5'th", "5");
		word2Number.put("six", "6");
		word2Number.put("sixth", "6");
		word2Number.put("6th", "6");
		word2Number.put("6'th", "6");
		word2Number.put("seven", "7");
		word2Number.put("seventh", "7");
		word2Number.put("7th", "7");
		word2Number.put("7'th", "7");
		word2Number.put("eight", "8");
		word2Number.put("eighth", "8");
		word2Number.put("8th", "8");
		word2Number.put("8'th", "8");
		word2Number.put("nine", "9");
		word2Number.put("ninth", "9"); // Normal
		word2Number.put("nineth", "9"); // Typo
		word2Number.put("9th", "9");
		word2Number.put("9'th", "9");
		word2Number.put("ten", "10");
		word2Number.put("tenth", "10");
		word2Number.put("10th", "10");
		word2Number.put("10'th", "10");
		word2Number.put("eleven", "11");
		word2Number.put("eleventh", "11");
		word2Number.put("11th", "11");
		word2Number.put("11'th", "11");
		word2Number.put("11st", "11");
		word2Number.put("11'st", "11");
		word2Number.put("twelve", "12");
		word2Number.put("twelveth", "12");
		word2Number.put("twelvth", "12");
		word2Number.put("twelfth", "12");
		word2Number.put("12th", "12");
		word2Number.put("12'th", "12");
		word2Number.put("12nd", "12");
		word2Number.put("12'nd", "12");
		word2Number.put("thirteen", "13");
		word2Number.put("thirteenth", "13");
		word2Number.put("13th", "13");
		word2Number.put("13'th", "13");
		word2Number.put("13rd", "13");
		word2Number.put("13'rd", "13");
		word2Number.put("forteen", "14");
		word2Number.put("fourteen", "14");
		word2Number.put("forteenth", "14");
		word2Number.put("fourteenth", "14");
		word2Number.put("14th", "14");
		word2Number.put("14'th", "14");
		word2Number.put("fifteen", "15");
		word2Number.put("fifteenth", "15");
		word2Number.put("15th", "15");
		word2Number.put("15'th", "15");
		word2Number.put("sixteen", "16");
		word2Number.put("sixteenth", "16");
		word2Number.put("16th", "16");
		word2Number.put("16'th", "16");
		word2Number.put("seventeen", "17");
		word2Number.put("seventeenth", "17");
		word2Number.put("17th", "17");
		word2Number.put("17'th", "17");
		word2Number.put("eighteen", "18");
		word2Number.put("eighteenth", "18");
		word2Number.put("18th", "18");
		word2Number.put("18'th", "18");
		word2Number.put("ninteen", "19");
		word2Number.put("ninteenth", "19");
		word2Number.put("nineteen", "19");
		word2Number.put("nineteenth", "19");
		word2Number.put("19th", "19");
		word2Number.put("19'th", "19");
		word2Number.put("twenty", "20");
		word2Number.put("twentith", "20");
		word2Number.put("twentieth", "20");
		word2Number.put("twentyth", "20");
		word2Number.put("20th", "20");
		word2Number.put("20'th", "20");
		word2Number.put("thirty", "30");
		word2Number.put("thirtyth", "30");
		word2Number.put("thirtith", "30");
		word2Number.put("thirtieth", "30");
		word2Number.put("30th", "30");
		word2Number.put("30'th", "30");
		word2Number.put("fourty", "40");
		word2Number.put("fourtyth", "40");
		word2Number.put("fourtith", "40");
		word2Number.put("fourtieth", "40");
		word2Number.put("forty", "40");
		word2Number.put("fortyth", "40");
		word2Number.put("fortith", "40");
		word2Number.put("fortieth", "40");
		word2Number.put("40th", "40");
		word2Number.put("40'th", "40");
		word2Number.put("fifty", "50");
		word2Number.put("fiftyth", "50");
		word2Number.put("fiftith", "50");
		word2Number.put("fiftieth", "50");
		word2Number.put("50th", "50");
		word2Number.put("50'th", "50");
		word2Number.put("sixty", "60");
		word2Number.put("sixtyth", "60");
		word2Number.put("sixtith", "60");
		word2Number.put("sixtieth", "60");
		word2Number.put("60th", "60");
		word2Number.put("60'th", "60");
		word2Number.put("seventy", "70");
		word2Number.put("seventyth", "70");
		word2Number.put("seventith", "70");
		word2Number.put("seventieth", "70");
		word2Number.put("70th", "70");
		word2Number.put("70'th", "70");
		word2Number.put("eighty", "80");
		word2Number.put("eightyth", "80");
		word2Number.put("eightith", "80");
		word2Number.put("eightieth", "80");
		word2Number.put("80th", "80");
		word2Number.put("80'th", "80");
		word2Number.put("ninty", "90");
		word2Number.put("nintyth", "90");
		word2Number.put("nintith", "90");
		word2Number.put("nintieth", "90");
		word2Number.put("ninety", "90");
		word2Number.put("ninetyth", "90");
		word2Number.put("ninetith", "90");
		word2Number.put("ninetieth", "90");
		word2Number.put("90th", "90");
		word2Number.put("90'th", "90");
	}

	/**
	 * Returns the index of the first non-digit character, or strLen when all characters are
	 * digits, so 0 means the word does not start with a digit.
	 */
	private static int scanDigitBorder(String strInput, int strLen) {
		for (int i = 0; i < strLen; i++) {
			if (!Character.isDigit(strInput.charAt(i)))
				return i;
		}
		return strLen;
	}

	/**
	 * Check whether the part of @param word starting at @param startPos equals
	 * the suffix @param whichSuffix, ignoring case
	 */
	private static boolean matchSuffixIgnoreCase(String word, int startPos,
			String whichSuffix) {
		int whichSuffixLen = whichSuffix.length();
		// The rest of the word must be exactly the suffix's length, so "4thx" fails.
		if (whichSuffixLen != word.length() - startPos)
			return false;

		for (int i = 0; i < whichSuffixLen; ++i) {
			char left = word.charAt(startPos + i);
			char right = whichSuffix.charAt(i);
			// Characters match when equal or equal after lower-casing, so "4TH" passes.
			if (left != right && Character.toLowerCase(left) != Character.toLowerCase(right))
				return false;
		}

		return true;

	}

	/**
	 * Accepts pure digits, or digits followed by th, st, nd or rd with or without an apostrophe
	 * before the suffix. The suffix is not checked against the number, so "3th" also passes.
	 */
	private static boolean isInteger(String word) {
		int wordLen = word.length();
		int borderPos = Word2NumberEnglish.scanDigitBorder(word, wordLen);
		if (borderPos == 0) {
			// Not a digit
			return false;
		} else if (borderPos < wordLen) {
			if (word.charAt(borderPos) == '\'') {
				// Suffix with the separator
				if (matchSuffixIgnoreCase(word, borderPos + 1, "th")
						|| matchSuffixIgnoreCase(word, borderPos + 1, "st")
						|| matchSuffixIgnoreCase(word, borderPos + 1, "nd")
						|| matchSuffixIgnoreCase(word, borderPos + 1, "rd")) {
					return true;
				}
			} else {
				// Suffix NOT with the separator
				if (matchSuffixIgnoreCase(word, borderPos, "th")
						|| matchSuffixIgnoreCase(word, borderPos, "st")
						|| matchSuffixIgnoreCase(word, borderPos, "nd")
						|| matchSuffixIgnoreCase(word, borderPos, "rd")) {
					return true;
				}
			}
		} else {
			// Pure digits
			if (borderPos == wordLen)
				return true;
		}
		return false;
	}

	/**
	 * Digit-led words come back unchanged, suffix included, and string2Int later drops the suffix.
	 * Other words go through the table, and null marks a non-numeric word.
	 */
	private String translateNumericTerm(String strInput) {
		if (strInput == null)
			return null;

		if (Word2NumberEnglish.isInteger(strInput)) {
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
		// An i of -1, the unset marker from findMaxNumber, yields j alone; otherwise the decimal
		// strings are joined. A result too large for a long is reported and gives 0.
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
		// The sum is used when i's trailing digits, over as many places as j has digits, are all
		// zero: 1000 and 500 check the last three digits of 1000 and give 1500, and 20 and 3 give
		// 23. Otherwise, or when i is not larger than j, the digits are joined, so 23 and 5 give
		// 235.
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
			// For "21st" the loop cuts the string to "21". A word with no leading digit leaves an
			// empty string, so the result stays 0.
			for (int i = 0; i < str.length(); ++i) {
				char curChar = str.charAt(i);
				if (curChar < '0' || curChar > '9') {
					str = str.substring(0, i);

					break;
				}
			}
			if (StringUtils.isNotEmpty(str)) {
				retVal = Long.parseLong(str);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Consumes numeric words from startIdx, appends what they form to translatedTokens, and
	 * returns the index of the first word not consumed, or the list size. With isKeepRangeSymbol
	 * the values are merged into one number through concatIntegers. Without it, each value is kept
	 * separately and they are joined by spaces in one token.
	 */
	private int findMaxNumber(ArrayList<String> wordList, int startIdx,
			ArrayList<String> translatedTokens, boolean isKeepRangeSymbol) {
		// -1 marks that no value has been read yet.
		long curNumber = -1;

		StringBuilder rearrangedNumeral = new StringBuilder();

		int i = startIdx;
		int wordListSize = wordList.size();

		// Trace with the flag set for "two thousand five hundred and six": 2000, then
		// concatIntegers(2000, 500) gives 2500, AND is skipped, and the last word gives
		// concatIntegers(2500, 6) = 2506. Without the flag the token is "2000 500 6".
		for (; i < wordListSize; i++) {
			String curWord = wordList.get(i);

			String curNumericTerm = translateNumericTerm(curWord);

			long curNum = 0;

			if (curNumericTerm == null) { // Not a numeric term anymore
				// A non-numeric word other than AND ends the run and is left for the caller to
				// copy.
				if (!wordList.get(i).equalsIgnoreCase("AND")) {
					if (isKeepRangeSymbol) {
						translatedTokens.add(Long.toString(curNumber));
						curNumber = -1;
					} else {
						if (!rearrangedNumeral.toString().isEmpty()) {
							translatedTokens.add(rearrangedNumeral.toString());
						}
					}
					return i;
				} else {
					// Special handling for "AND"
					if (i == wordListSize - 1) {
						if (isKeepRangeSymbol) {
							translatedTokens.add(Long.toString(curNumber));
						} else {
							translatedTokens.add(rearrangedNumeral.toString());
						}
						curNumber = -1;
						// A trailing AND ends the run, and returning its own index makes the
						// caller copy it as a plain word.
						return i;
					} else {
						// "AND" inside a numeral is skipped
						continue;
					}
				}
			} else {
				curNum = string2Int(curNumericTerm);
			}

			// Check whether this is the last element of the term
			if (i == wordListSize - 1) {
				if (isKeepRangeSymbol) {
					translatedTokens.add(Long.toString(concatIntegers(
							curNumber, curNum)));
					curNumber = -1;
				} else {
					if (!rearrangedNumeral.toString().isEmpty()) {
						rearrangedNumeral.append(' ');
					}
					rearrangedNumeral.append(curNum);

					translatedTokens.add(rearrangedNumeral.toString());
				}
				return i + 1;
			}

			// A following THOUSAND or HUNDRED, in any case, scales the value and is consumed by
			// advancing i. These multiplier words are not in the table, so on their own they count
			// as plain words.
			if (wordList.get(i + 1).equalsIgnoreCase("THOUSAND")
					|| wordList.get(i + 1).equalsIgnoreCase("THOUSANDS")) {
				curNum *= 1000;
				++i;
			} else if (wordList.get(i + 1).equalsIgnoreCase("HUNDRED")
					|| wordList.get(i + 1).equalsIgnoreCase("HUNDREDS")) {
				curNum *= 100;
				++i;
			}

			if (curNumber == -1) {
				// This is the first time
				curNumber = curNum;
				rearrangedNumeral.append(curNumber);
			} else {
				if (isKeepRangeSymbol) {
					curNumber = concatIntegers(curNumber, curNum);
				} else {
					rearrangedNumeral.append(' ');
					rearrangedNumeral.append(curNum);
				}
			}
		}

		// Reached only when a multiplier was the last word, since the last numeric word otherwise
		// returns inside the loop.
		if (isKeepRangeSymbol && curNumber >= 0) {
			translatedTokens.add(Long.toString(curNumber));
			curNumber = -1;
		} else {
			if (!rearrangedNumeral.toString().isEmpty()) {
				translatedTokens.add(rearrangedNumeral.toString());
			}
		}

		return i;
	}

	@Override
	protected ArrayList<String> word2NumberTranslating(
			ArrayList<String> wordList, boolean isKeepRangeSymbol) {
		ArrayList<String> translatedTokens = new ArrayList<String>();
		int i = 0;
		int posRightShift = 0;
		int wordListSize = wordList.size();

		// Non-numeric words are copied as they are. findMaxNumber returns the first unconsumed
		// index, which the next pass examines.
		while (i < wordListSize) {
			String curWord = wordList.get(i);
			String curNumericTerm = translateNumericTerm(curWord);
			if (curNumericTerm == null) {
				translatedTokens.add(wordList.get(i));
				++i;
			} else {
				posRightShift = findMaxNumber(wordList, i, translatedTokens,
						isKeepRangeSymbol);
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
		// Wraps the string in a StringReader for a Lucene StandardTokenizer using the LUCENE_45
		// rules.
		StringReader stringReader = new StringReader(srcString);
		return new StandardTokenizer(Version.LUCENE_45, stringReader);
	}
}
