/*
 * Builds an analyzer that reduces the whole input, folded to ASCII, to Double Metaphone codes.
 * This lets values that sound alike produce the same token.
 */
package com.fenvovel.onboard.commons.analyzers;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.phonetic.DoubleMetaphoneFilter;

public class MetaPhoneAnalyzer extends Analyzer
{
	@Override
	protected TokenStreamComponents createComponents(final String fieldName, final Reader reader)
	{
		final KeywordTokenizer tokenizer = new KeywordTokenizer(reader);
		final ASCIIFoldingFilter filter = new ASCIIFoldingFilter(tokenizer);
		// The code length is capped at 10. Because inject is false, the original token is replaced
		// by its codes instead of being kept alongside them.
		final DoubleMetaphoneFilter mp = new DoubleMetaphoneFilter(filter, 10, false);
		return new TokenStreamComponents(tokenizer, mp);
	}
}
