package org.wltea.analyzer.core;

import java.io.IOException;
import java.io.Reader;

import org.wltea.analyzer.dictionary.Dictionary;
import org.wltea.analyzer.dictionary.Hit;

/**
 * IK分词器主类: splits a text into words. Runs of letters and digits become one word; Chinese
 * (or Hangul) text is cut into the words of the main dictionary, a Chinese number followed by a
 * quantifier of the quantifier dictionary becomes one word, and a char that no word covers comes
 * out alone. In smart mode, overlapping words are settled to one reading (IKArbitrator);
 * otherwise every word found comes out. Without a dictionary, a run of Chinese or Hangul chars
 * comes out as one word.
 */
public final class IKSegmenter {
	private static final String CHN_NUMBER = "一二两三四五六七八九十零〇百千万亿壹贰叁肆伍陆柒捌玖拾佰仟萬億兩";

	private Reader input;
	private final boolean regularize;
	private final AnalyzeContext context;
	private final IKArbitrator arbitrator = new IKArbitrator();
	private boolean segmented = false;

	/**
	 * @param dictionary the dictionary to cut by, or null to cut without one
	 * @param regularize whether full-width letters, digits and marks count as their half-width
	 *            forms
	 */
	public IKSegmenter(Reader input, Dictionary dictionary, boolean useSmart, boolean regularize) {
		this.input = input;
		this.regularize = regularize;
		this.context = new AnalyzeContext(useSmart, dictionary);
	}

	public synchronized Lexeme next() throws IOException {
		if (!segmented) {
			segmented = true;
			segment();
		}
		return context.getNextLexeme();
	}

	public synchronized void reset(Reader input) {
		this.input = input;
		this.segmented = false;
		this.context.reset(new char[0], 0);
	}

	private void segment() throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[1024];
		int read;
		while ((read = input.read(buffer)) != -1) {
			sb.append(buffer, 0, read);
		}
		char[] text = new char[sb.length()];
		for (int i = 0; i < text.length; i++) {
			char c = sb.charAt(i);
			if (regularize) {
				c = CharacterUtil.toHalfWidth(c);
			}
			text[i] = Character.toLowerCase(c);
		}
		context.reset(text, text.length);

		segmentLetters(text);
		if (context.getDictionary() != null) {
			segmentByDictionary(text);
			segmentQuantifiers(text);
		} else {
			segmentCJKRuns(text);
		}
		arbitrator.process(context);
		context.outputToResult();
	}

	/**
	 * Runs of letters and digits; in the finest mode also the letter-only and digit-only parts
	 * of a mixed run.
	 */
	private void segmentLetters(char[] text) {
		int i = 0;
		while (i < text.length) {
			if (!isLetterOrDigit(text[i])) {
				i++;
				continue;
			}
			int start = i;
			boolean letters = false;
			boolean digits = false;
			while (i < text.length && isLetterOrDigit(text[i])) {
				if (CharacterUtil.isArabicNumber(text[i])) {
					digits = true;
				} else {
					letters = true;
				}
				i++;
			}
			int type = letters && digits ? Lexeme.TYPE_LETTER : (digits ? Lexeme.TYPE_ARABIC : Lexeme.TYPE_ENGLISH);
			context.addLexeme(new Lexeme(start, i - start, type));
			if (letters && digits && !context.beSmart()) {
				int j = start;
				while (j < i) {
					int partStart = j;
					boolean digit = CharacterUtil.isArabicNumber(text[j]);
					while (j < i && CharacterUtil.isArabicNumber(text[j]) == digit) {
						j++;
					}
					context.addLexeme(new Lexeme(partStart, j - partStart, digit ? Lexeme.TYPE_ARABIC : Lexeme.TYPE_ENGLISH));
				}
			}
		}
	}

	private static boolean isLetterOrDigit(char c) {
		return CharacterUtil.isArabicNumber(c) || CharacterUtil.isEnglishLetter(c)
				|| (Character.isLetterOrDigit(c) && !CharacterUtil.isChinese(c) && !CharacterUtil.isHangul(c)
						&& !CharacterUtil.isOtherCJK(c));
	}

	private static boolean isDictionaryChar(char c) {
		return CharacterUtil.isChinese(c) || CharacterUtil.isHangul(c);
	}

	/**
	 * Every word of the main dictionary that starts at a Chinese or Hangul char.
	 */
	private void segmentByDictionary(char[] text) {
		Dictionary dictionary = context.getDictionary();
		for (int i = 0; i < text.length; i++) {
			if (!isDictionaryChar(text[i])) {
				continue;
			}
			Hit hit = dictionary.matchInMain(text, i, 1, true);
			int end = i;
			while (true) {
				if (hit.isMatch()) {
					context.addLexeme(new Lexeme(i, end - i + 1, Lexeme.TYPE_CNWORD));
				}
				if (hit.isPrefix() && end + 1 < text.length && isDictionaryChar(text[end + 1])) {
					end++;
					hit = dictionary.matchWithHit(text, end, hit, true);
				} else {
					break;
				}
			}
		}
	}

	/**
	 * A run of Chinese numerals, and a number (Chinese or Arabic) together with the quantifier
	 * word that follows it.
	 */
	private void segmentQuantifiers(char[] text) {
		Dictionary dictionary = context.getDictionary();
		int i = 0;
		while (i < text.length) {
			int start = i;
			boolean chinese = false;
			while (i < text.length && CHN_NUMBER.indexOf(text[i]) >= 0) {
				chinese = true;
				i++;
			}
			if (!chinese) {
				while (i < text.length && CharacterUtil.isArabicNumber(text[i])) {
					i++;
				}
			}
			if (i == start) {
				i++;
				continue;
			}
			if (chinese && i - start > 1) {
				context.addLexeme(new Lexeme(start, i - start, Lexeme.TYPE_CNUM));
			}
			// the longest quantifier word right after the number
			int longest = 0;
			if (i < text.length && CharacterUtil.isChinese(text[i])) {
				Hit hit = dictionary.matchInQuantifier(text, i, 1);
				int end = i;
				while (true) {
					if (hit.isMatch()) {
						longest = end - i + 1;
					}
					if (hit.isPrefix() && end + 1 < text.length && CharacterUtil.isChinese(text[end + 1])) {
						end++;
						hit = dictionary.matchWithHit(text, end, hit, false);
					} else {
						break;
					}
				}
			}
			if (longest > 0) {
				context.addLexeme(new Lexeme(i, longest, Lexeme.TYPE_COUNT));
				context.addLexeme(new Lexeme(start, i - start + longest, Lexeme.TYPE_CQUAN));
			}
		}
	}

	/**
	 * Without a dictionary: each run of Chinese or Hangul chars is one word.
	 */
	private void segmentCJKRuns(char[] text) {
		int i = 0;
		while (i < text.length) {
			if (!isDictionaryChar(text[i])) {
				i++;
				continue;
			}
			int start = i;
			while (i < text.length && isDictionaryChar(text[i])) {
				i++;
			}
			context.addLexeme(new Lexeme(start, i - start, Lexeme.TYPE_CNWORD));
		}
	}
}
