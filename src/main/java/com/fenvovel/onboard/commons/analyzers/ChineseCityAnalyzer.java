/*
 * Builds a Lucene analyzer for Chinese city text. Input is split into sentences, lowercased,
 * passed through ChineseCityBodyFilter and then through PuncRemoverFilter. Each call to
 * createComponents builds a new chain over the given reader.
 */
package com.fenvovel.onboard.commons.analyzers;

import com.fenvovel.onboard.commons.analyzers.filters.ChineseCityBodyFilter;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cn.smart.SentenceTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

public class ChineseCityAnalyzer extends Analyzer
{
	@Override
	protected TokenStreamComponents createComponents(final String fieldName, final Reader reader)
	{
		final SentenceTokenizer tokenSte = new SentenceTokenizer(reader);
		final LowerCaseFilter std = new LowerCaseFilter(Version.LUCENE_45, tokenSte);
		final ChineseCityBodyFilter streetfilter = new ChineseCityBodyFilter(std);
		final PuncRemoverFilter puncRemoverFilter = new PuncRemoverFilter(streetfilter);
		// The tokenizer is the source, so Lucene can point it at a new reader when it reuses the
		// chain. The punctuation filter is the end of the chain, so it is what callers read.
		return new TokenStreamComponents(tokenSte, puncRemoverFilter);
	}
}
