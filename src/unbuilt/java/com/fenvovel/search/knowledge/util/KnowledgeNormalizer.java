/*
 * Folds text for matching. getASCIIFoldedString maps accented and special letters to ASCII with
 * Lucene's ASCIIFoldingFilter. getICUFoldedString lowercases plain ASCII directly and sends
 * anything else through a one-token Lucene analyzer that lowercases and applies ICU folding.
 */
package com.fenvovel.search.knowledge.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;

public class KnowledgeNormalizer {

	private static Analyzer icuFoldingAnalyzer = new Analyzer() {

		@Override
		protected Analyzer.TokenStreamComponents createComponents(String fieldName, Reader reader) {
			// KeywordTokenizer emits the whole input as one token, so folding applies to the full
			// string rather than to words.
			Tokenizer source = new KeywordTokenizer(reader);
			TokenStream ts = source;
			ts = new LowerCaseFilter(Version.LUCENE_45, ts);
			ts = new ICUFoldingFilter(ts);
			return new Analyzer.TokenStreamComponents(source, ts);
		}

	};

	/**
	 * Convert string into ascii.
	 */
	public static String getASCIIFoldedString(String string) {
		// foldToASCII can expand one char into up to four, such as "ß" into "ss", so the buffer is
		// sized for the worst case. The unused tail stays as '\0' chars, which trim() removes
		// together with any leading or trailing spaces.
		char[] output = new char[4 * string.length() + 1];
		ASCIIFoldingFilter.foldToASCII(string.toCharArray(), 0, output, 0, string.length());
		return String.valueOf(output).trim();
	}

	public static String getICUFoldedString(String string) {
		if (StringUtils.trimToNull(string) == null) {
			return null;
		}

		// This fast path skips the analyzer for strings that need no folding beyond lowercasing.
		if (isASCII(string)) {
			return string.toLowerCase();
		}

		try {
			TokenStream stream = icuFoldingAnalyzer.tokenStream("test", new StringReader(string));

			CharTermAttribute term = stream.getAttribute(CharTermAttribute.class);
			// Lucene requires reset before the first incrementToken, and close before the shared
			// analyzer can hand out its next stream. Skipping either causes an
			// IllegalStateException on later calls.
			stream.reset();
			stream.incrementToken();

			String returnString = term.toString();
			stream.close();

			return returnString;
		} catch (IOException e) {
			// If tokenizing fails, the input is returned unchanged.
			return string;
		}
	}

	private static boolean isASCII(String str) {
		char[] charArr = str.toCharArray();
		for (int i = 0; i < charArr.length; i++) {
			char ch = charArr[i];
			// Only printable ASCII from space to DEL counts. The backquote and apostrophe are
			// excluded, so strings containing them go through ICU folding; tabs and newlines also
			// fail.
			if (ch < 32 || ch > 127 || ch == '`' || ch == '\'') {
				return false;
			}
		}
		return true;
	}
}
