/*
 * Normalizes text for lookups. getICUFoldedString lowercases the text and runs Lucene ICU folding,
 * which strips accents and folds case and width. Plain printable ASCII skips the analyzer and is
 * only lowercased. getASCIIFoldedString maps characters to ASCII equivalents through
 * ASCIIFoldingFilter instead, and getNormalizedDiacriticsValue only lowercases.
 */
package com.fenvovel.search.knowledge.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;

public class KnowledgeNormalizer {

	/**
	 * The keyword tokenizer emits the whole input as one token. That token is lowercased and then
	 * ICU folded, so a multi-word input still folds to a single string.
	 */
	private static Analyzer icuFoldingAnalyzer = new Analyzer() {
		@Override
		protected TokenStreamComponents createComponents(String fieldName, final Reader reader) {
			final KeywordTokenizer token = new KeywordTokenizer(reader);
			LowerCaseFilter lowercaseFilter = new LowerCaseFilter(Version.LUCENE_45, token);
			final ICUFoldingFilter source = new ICUFoldingFilter(lowercaseFilter);
			return new TokenStreamComponents(token, source);
		}
	};

	/**
	 * 
	 * @param input
	 *            the value we want to get the ASCIIFoldingString
	 * @return the ASCII normalized input
	 */
	public static String getASCIIFoldedString(String input) {

		// foldToASCII can expand one char into as many as four, so length × 4 + 1 slots are
		// enough. The unused slots stay '\0', and trim removes them because it strips every char
		// up to and including space. For example, "é" gives "e". Real leading and trailing spaces
		// are trimmed too.
		char[] output = new char[input.length() * 4 + 1];
		ASCIIFoldingFilter.foldToASCII(input.toCharArray(), 0, output, 0, input.length());
		return String.valueOf(output).trim();
	}

	/**
	 * 
	 * @param input
	 *            the value we want to get the ICUFoldingString
	 * @return the ICU org.apache.lucene.analysis.icu.ICUFoldingFilter
	 *         normalized input
	 */
	public static String getICUFoldedString(String input) {
		// Null, empty or whitespace-only input is returned exactly as given.
		if (StringUtils.isBlank(input))
			return input;
		if (StringUtils.trimToNull(input) == null)
			return null;

		// Locale.ROOT keeps the lowercasing free of locale rules, such as the Turkish dotless i.
		if (isASCII(input)) {
			return input.toLowerCase(Locale.ROOT);
		}

		try {
			TokenStream tokenStream = icuFoldingAnalyzer.tokenStream("test", new StringReader(input));
			CharTermAttribute term = tokenStream.getAttribute(CharTermAttribute.class);
			tokenStream.reset();
			// Only the first token is read, and with the keyword tokenizer that token is the whole
			// input. If an IOException occurs, the method falls through and returns the input
			// unchanged.
			tokenStream.incrementToken();
			String result = term.toString();
			tokenStream.close();
			return result;
		} catch (IOException e) {
		}

		return input;
	}

	/**
	 * Lowercases with Locale.ROOT and does no accent stripping. Blank or null input comes back as
	 * given.
	 */
	public static String getNormalizedDiacriticsValue(String original) {
		if (StringUtils.isBlank(original)) {
			return original;
		}
		if (StringUtils.trimToNull(original) == null) {
			return null;
		}
		return original.toLowerCase(Locale.ROOT);
	}

	/**
	 * True only if every char is in the range 32 to 127 and is neither a backtick nor an
	 * apostrophe. So "o'neil" or text containing a tab goes through ICU folding.
	 */
	private static boolean isASCII(String text) {
		for (char textChar : text.toCharArray()) {
			if (textChar < 32 || textChar > 127 || textChar == '`' || textChar == '\'')
				return false;
		}
		return true;
	}
}
