/*
 * Builds the Lucene token chain for this analyzer: whitespace splitting, lowercasing, then
 * DeuStreetTypeFilter, StreetTypeNormalizeFilter and KnowledgeFilter, the last two using the
 * supplied country list.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;

import java.io.Reader;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.util.Version;

public class DeuKnowledgeAnalyzer extends Analyzer
{
	private List<ACCountry> countryList;

	public DeuKnowledgeAnalyzer(List<ACCountry> countryList)
	{
		this.countryList = countryList;
	}

	@Override
	protected TokenStreamComponents createComponents(String field, Reader reader)
	{
		// Filters run in the order they are wrapped, so every later filter sees lowercased tokens;
		// the tokenizer is passed separately as the source that receives the reader.
		Tokenizer source = new WhitespaceTokenizer(Version.LUCENE_45, reader);
		TokenStream ts = source;
		ts = new LowerCaseFilter(Version.LUCENE_45, ts);
		ts = new DeuStreetTypeFilter(ts);
		ts = new StreetTypeNormalizeFilter(ts, countryList);
		ts = new KnowledgeFilter(ts, countryList);
		return new TokenStreamComponents(source, ts);
	}
}
