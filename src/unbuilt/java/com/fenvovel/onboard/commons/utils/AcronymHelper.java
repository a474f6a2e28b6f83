/*
 * Builds acronyms for a Chinese place name from its ideographic form and its pinyin spelling.
 * retrieveAcronyms walks the ideographic text from the end, splits each run of ideographs into
 * tokens with the IK analyzer, and gives every character the nearest earlier capital letter in the
 * pinyin. So the pinyin needs one capital per ideograph. Runs of other characters must match the
 * pinyin tail exactly. The acronym buffer is an instance field, so one helper instance serves one
 * call at a time.
 */
package com.fenvovel.onboard.commons.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class AcronymHelper {
	private Analyzer analyzer = new IKAnalyzer(true);
	private StringBuilder acronym = new StringBuilder();

	/**
	 * Removes every delimiter; the i-- after a deletion makes the loop test the character that
	 * moved into position i.
	 */
	private StringBuilder strip(String src) {
		StringBuilder result = new StringBuilder(src);
		for (int i = -1; ++i < result.length();) {
			if (isDelimiter(result.charAt(i))) {
				result.deleteCharAt(i--);
			}
		}
		return result;
	}

	/**
	 * Kana are deleted and the listed characters are replaced by the ideograph noted beside each
	 * case, so they count as ideographs when runs are scanned; i-- after a deletion keeps the next
	 * character from being skipped.
	 */
	private StringBuilder transform(StringBuilder src) {
		for (int i = -1; ++i < src.length();) {
			char ch = src.charAt(i);
			if (isKana(ch)) {
				src.deleteCharAt(i--);
			} else {
				switch (ch) {// TODO need more investigations
				case 0x3007: // 〇
					src.setCharAt(i, (char) 0x96F6); // 零
					break;
				case 0x2160: // Ⅰ
					src.setCharAt(i, (char) 0x4E00); // 一
					break;
				case 0x2161: // Ⅱ
					src.setCharAt(i, (char) 0x4E8C); // 二
					break;
				case 0x2162: // Ⅲ
					src.setCharAt(i, (char) 0x4E09); // 三
					break;
				case 0x2163: // Ⅳ
					src.setCharAt(i, (char) 0x56DB); // 四
					break;
				case 0x2164: // Ⅴ
					src.setCharAt(i, (char) 0x4E94); // 五
					break;
				case 0x2165: // Ⅵ
					src.setCharAt(i, (char) 0x516D); // 六
					break;
				case 0x2166: // Ⅶ
					src.setCharAt(i, (char) 0x4E03); // 七
					break;
				case 0x2167: // Ⅷ
					src.setCharAt(i, (char) 0x516B); // 八
					break;
				case 0x2168: // Ⅸ
					src.setCharAt(i, (char) 0x4E5D); // 九
					break;
				case 0x2169: // Ⅹ
					src.setCharAt(i, (char) 0x5341); // 十
					break;
				default:
					break;
				}
			}
		}
		return src;
	}

	public String retrieveAcronym(String ideo, String pinyin) {
		List<String> acroList = new ArrayList<String>();
		retrieveAcronyms(ideo, pinyin, acroList);
		// The whole-name acronym is added last, so it is the one returned; an empty string means a
		// null argument or a pinyin mismatch.
		return acroList.isEmpty() ? "" : acroList.get(acroList.size() - 1);
	}

	public void retrieveAcronyms(String ideo, String pinyin, Collection<String> acroList) {
		if (null == ideo || null == pinyin || null == acroList)
			return;

		try {
			// The list and the shared buffer are cleared first so nothing carries over from an
			// earlier call.
			acroList.clear();
			acronym.setLength(0);
			StringBuilder transIdeo = transform(new StringBuilder(ideo));
			int idx_ideo = transIdeo.length();
			StringBuilder transPinyin = strip(pinyin);
			int idx_pinyin = transPinyin.length();

			while (idx_ideo > 0) {
				int anchor = idx_ideo;
				// Moves idx_ideo left past a run of ideographs; after the ++ below, idx_ideo up to
				// anchor spans exactly that run.
				while (--idx_ideo >= 0 && isIdeographs(transIdeo.codePointAt(idx_ideo)))
					;

				if (++idx_ideo < anchor) { // have ideos

					// Tokens are reversed so they are consumed from the end, in step with the
					// pinyin index that also moves backwards.
					List<String> tokens = TokenUtility.getTokens(null, transIdeo.substring(idx_ideo, anchor), analyzer);
					Collections.reverse(tokens);
					for (String token : tokens) {
						for (int i = 0, iTop = token.length(); i < iTop; ++i) {
							// Each character consumes the nearest earlier capital: for "凉水泉" with
							// "LiangShuiQuan" this yields q, s, l, each prepended. Running out of
							// capitals throws an index exception, which the RuntimeException
							// handler turns into an empty result.
							while (transPinyin.charAt(--idx_pinyin) < 'A' || transPinyin.charAt(idx_pinyin) > 'Z')
								;

							acronym.insert(0, Character.toLowerCase(transPinyin.charAt(idx_pinyin)));
						}

						// For a multi-character token both the acronym of the text after it and
						// the acronym including it are recorded; single-character tokens record
						// nothing here.
						if (token.length() > 1) {
							if (acronym.length() > token.length()) {
								acroList.add(acronym.substring(token.length()));
							}
							acroList.add(acronym.toString());
						}
					}
				} else { // no ideos

					// With no ideographs at the end, scans left over a run of characters that are
					// neither delimiters nor ideographs, such as Latin letters or digits.
					while (--idx_ideo >= 0 && !isDelimiter(transIdeo.charAt(idx_ideo)) && !isIdeographs(transIdeo.charAt(idx_ideo)))
						;

					if (++idx_ideo < anchor) {// have other characters
						String substring = transIdeo.substring(idx_ideo, anchor);
						// TODO need to look into matched pinyin upon a good algorithm
						String substingPinyin = transPinyin.substring(idx_pinyin - substring.length(), idx_pinyin);
						// The run must equal, ignoring case, the pinyin text ending at idx_pinyin;
						// otherwise the thrown RuntimeException empties the result.
						if (substingPinyin.equalsIgnoreCase(substring)) {
							acronym.insert(0, substring.toLowerCase());
							acroList.add(acronym.toString());
							idx_pinyin -= substring.length();
						} else {
							throw new RuntimeException();
						}
					} else { // no any characters
						// Here the character before anchor is a delimiter: the acronym so far is
						// recorded as a suffix and the delimiter is stepped over.
						assert idx_ideo == anchor;
						if (acronym.length() > 0)
							acroList.add(acronym.toString());
						--idx_ideo;
					}
				}
			}

			assert idx_ideo == 0 && idx_pinyin == 0;
			acroList.add(acronym.toString()); // append the whole acroym
		} catch (RuntimeException e) {
			acroList.clear();
			System.err.println("Unmatched pinyin: " + ideo + " <-> " + pinyin);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean isIdeographs(int cp) {
		return (cp >= 0x4E00 && cp <= 0x9FFF) || (cp >= 0x3400 && cp <= 0x4DBF) || (cp >= 0xE000 && cp <= 0xF8FF);
	}

	public static boolean isAlphabetic(int cp) {
		return (cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z');
	}

	public static boolean isKana(int cp) {
		return (cp >= 0x3040 && cp <= 0x309F) || (cp >= 0x30A0 && cp <= 0x30FF);
	}

	/**
	 * strip and the backwards scans in retrieveAcronyms treat these characters as breaks between
	 * runs.
	 */
	public static boolean isDelimiter(char c) {
		switch (c) {
		case ' ':
		case ',':
		case '.':
		case '|':
		case '·':
		case '《':
		case '》':
		case '、':
		case '(':
		case ')':
		case '\'':
		case '"':
			return true;
		default:
			return false;
		}
	}

	public static boolean containsIdeoGraphs(String str) {
		if (str == null || str.isEmpty()) {
			return false;
		}

		for (int i = 0; i < str.length(); ++i) {
			if (isIdeographs(str.codePointAt(i)))
				return true;
		}
		return false;
	}

	public static boolean containsAlphabetic(String str) {
		if (str == null || str.isEmpty()) {
			return false;
		}

		for (int i = 0; i < str.length(); ++i) {
			if (isAlphabetic(str.codePointAt(i)))
				return true;
		}
		return false;
	}

	public static void main(String[] args) {
		AcronymHelper helper = new AcronymHelper();
		System.out.println(helper.retrieveAcronym("凉水泉", "Liang ShuiQuan"));
	}
}
