/*
 * Runs a Lucene analyzer over text and collects the terms it emits, either as plain strings or
 * together with their character offsets in the input, and can turn an offset list back into a term
 * array. Both reading paths reset the stream before the first incrementToken. getTokenOffsetList
 * also calls end and closes the reader and stream through try-with-resources.
 */
package com.fenvovel.onebox.parser.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class TokenUtility {
	/**
	 * Throwing here blocks instantiation even through reflection, so only the static methods are
	 * usable.
	 */
	private TokenUtility() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Closes the stream it opens; callers pass only text and analyzer.
	 */
	@Deprecated
	public static List<String> getTokens(String fieldName, String text, Analyzer analyzer) throws IOException {
		Reader reader = new StringReader(text);
		TokenStream tokenStream = analyzer.tokenStream(fieldName, reader);

		List<String> tokenList = getTokens(tokenStream);

		tokenStream.close();
		return tokenList;
	}

	@Deprecated
	public static List<String> getTokens(TokenStream tokenStream) throws IOException {
		List<String> tokenList = new ArrayList<>();
		// The stream updates this attribute in place on each incrementToken, so toString must be
		// called inside the loop to copy each term.
		CharTermAttribute term = tokenStream.getAttribute(CharTermAttribute.class);
		// The TokenStream contract requires reset before the first incrementToken.
		tokenStream.reset();
		while (tokenStream.incrementToken()) {
			String token = term.toString();
			tokenList.add(token);
		}
		return tokenList;
	}


	/**
	 * An IOException is printed and the tokens read so far are returned, so the list may be
	 * partial. Offsets index into text, with the end exclusive.
	 */
	public static List<TokenOffset> getTokenOffsetList(String fieldName, String text, Analyzer analyzer) {
		List<TokenOffset> tokenList = new ArrayList<>();
		try (Reader reader = new StringReader(text);
				TokenStream tokenStream = analyzer.tokenStream(fieldName, reader)) {

			CharTermAttribute term = tokenStream.getAttribute(CharTermAttribute.class);
			// The offset attribute is read after each increment, so it matches the current term;
			// if an analyzer emits "St" from "Main St", the offsets are 5 and 7.
			OffsetAttribute offsetAttribute = tokenStream.getAttribute(OffsetAttribute.class);
			tokenStream.reset();
			while (tokenStream.incrementToken()) {
				String token = term.toString();

				tokenList.add(new TokenOffset(token, offsetAttribute.startOffset(), offsetAttribute.endOffset()));
			}
			// end is called while the stream is still open, before the try block closes it.
			tokenStream.end();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return tokenList;
	}

	/**
	 * Never returns null; null or empty input gives an empty array.
	 */
	public static String[] getTokens(List<TokenOffset> tokenList) {
		if (tokenList == null || tokenList.isEmpty())
			return new String[0];

		// The array keeps the list's order.
		String[] res = new String[tokenList.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = tokenList.get(i).getToken();
		}

		return res;
	}

	public static class TokenOffset {
		private String token;
		private int startOff;
		private int endOff;

		@Override
		public String toString() {
			// Prints, for example, "5, 7, St".
			return startOff + ", " + endOff + ", " + token;
		}

		public TokenOffset(String token, int startOff, int endOff) {
			this.token = token;
			this.startOff = startOff;
			this.endOff = endOff;
		}

		public String getToken() {
			return token;
		}

		public int getStartOff() {
			return startOff;
		}

		public int getEndOff() {
			return endOff;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			TokenOffset that = (TokenOffset) o;

			// The same term at a different position is unequal, so duplicate words in the text
			// stay distinct.
			if (startOff != that.startOff) return false;
			if (endOff != that.endOff) return false;
			return token != null ? token.equals(that.token) : that.token == null;
		}

		@Override
		public int hashCode() {
			int result = token != null ? token.hashCode() : 0;
			result = 31 * result + startOff;
			result = 31 * result + endOff;
			return result;
		}
	}

}
