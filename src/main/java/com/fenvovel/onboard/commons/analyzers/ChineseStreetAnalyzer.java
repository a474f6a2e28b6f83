/*
 * Builds a Lucene analyzer for Chinese street text. The input is split into sentences, lowercased
 * and passed through ChineseStreetFilter, which is the last stage of the chain.
 */
package com.fenvovel.onboard.commons.analyzers;

import com.fenvovel.onboard.commons.analyzers.filters.ChineseStreetFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cn.smart.SentenceTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

public class ChineseStreetAnalyzer extends Analyzer
{
	@Override
	protected TokenStreamComponents createComponents(final String fieldName, final Reader reader)
	{
		final SentenceTokenizer tokenSte = new SentenceTokenizer(reader);
		final LowerCaseFilter std = new LowerCaseFilter(Version.LUCENE_45, tokenSte);
		final ChineseStreetFilter streetfilter = new ChineseStreetFilter(std);
		// The tokenizer is the source, so the chain can be reused with a new reader. The street
		// filter is the stream that callers read.
		return new TokenStreamComponents(tokenSte, streetfilter);
	}
}
