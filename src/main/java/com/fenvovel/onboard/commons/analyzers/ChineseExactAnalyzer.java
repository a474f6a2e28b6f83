/*
 * Builds an analyzer that turns the whole input into one lowercased token. The nested filter
 * deletes every plain space inside that token, and TrimFilter then trims the result. For example,
 * "Bei Jing " becomes the single token "beijing".
 */
package com.fenvovel.onboard.commons.analyzers;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.miscellaneous.TrimFilter;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;

public class ChineseExactAnalyzer extends Analyzer
{

	@Override
	protected TokenStreamComponents createComponents(final String fieldName, final Reader reader)
	{
		final KeywordTokenizer tokenSte = new KeywordTokenizer(reader);
		final LowerCaseFilter std = new LowerCaseFilter(Version.LUCENE_45, tokenSte);
		final CharFilter filter = new CharFilter(std);
		final TrimFilter streetfilter = new TrimFilter(Version.LUCENE_45, filter);
		return new TokenStreamComponents(tokenSte, streetfilter);
	}

	/**
	 * A filter that rewrites each token in place and keeps only the characters that accept allows.
	 * Tokens are never dropped, so a token made only of spaces comes out with length zero.
	 */
	private static class CharFilter extends TokenFilter
	{
		public CharFilter(final TokenStream input)
		{
			super(input);
		}

		private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

		@Override
		public final boolean incrementToken() throws IOException
		{
			if (input.incrementToken())
			{
				// The loop reads from and writes to this same buffer. This works because the write
				// position never passes the read position, so each character is read before
				// anything can overwrite it.
				final char[] buf = termAtt.buffer();
				final int length = termAtt.length();
				termAtt.setEmpty();
				for (int i = 0; i < length; i++)
				{
					if (accept(buf[i]))
					{
						termAtt.append(buf[i]);
					}
				}
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Only U+0020 is removed. Tabs and other whitespace stay in the token until TrimFilter
		 * strips them from the ends.
		 */
		private boolean accept(final char c)
		{
			return c != ' ';
		}
	}

}
