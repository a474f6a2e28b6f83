/*
 * Builds the Dutch pair of entity analyzers: one EntityAnalyzer used at index time and one at
 * query time, both held by a single instance created when the class loads. Each nested Analyzer
 * builds its chain in createComponents and ignores the field name, so all fields are analyzed
 * alike. The admin-body and POI-name analyzers are shared between the two groups. The admin and
 * address analyzers are constructed per AnalyzerUseType, and that value alone picks the index or
 * the query body-pack filter at the end of their chains.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class DutchEntityAnalyzer extends QueryIndexAnalyzer 
{
	/**
	 * Created eagerly when the class initializes, so callers of getInstance always receive this
	 * one object.
	 */
	private static DutchEntityAnalyzer instance = new DutchEntityAnalyzer();

	public static DutchEntityAnalyzer getInstance()
	{
		return instance;
	}

    /**
     * Private, so the static instance is the only one; the constructor populates the inherited
     * indexAnalyzer and queryAnalyzer fields.
     */
    private DutchEntityAnalyzer() 
    {
    	// Both EntityAnalyzers receive these same two objects, since neither chain depends on
    	// index or query use.
    	DutchAdminBodyAnalyzer adminBodyAnalyzer = new DutchAdminBodyAnalyzer();
     	DutchPoiNameAnalyzer poiNameAnalyzer = new DutchPoiNameAnalyzer();
     	DutchAdminAnalyzer indexAdminAnalyzer = new DutchAdminAnalyzer(AnalyzerUseType.Index);
     	DutchAddressAnalyzer indexAddressAnalyzer = new DutchAddressAnalyzer(AnalyzerUseType.Index);
     	// Constructor order is admin, admin body, POI name, street; the address analyzer is passed
     	// as the street analyzer.
     	indexAnalyzer = new EntityAnalyzer(indexAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, indexAddressAnalyzer);

     	// Only these two are rebuilt for queries, because only their chains branch on useType.
     	DutchAdminAnalyzer queryAdminAnalyzer = new DutchAdminAnalyzer(AnalyzerUseType.Query);
     	DutchAddressAnalyzer queryAddressAnalyzer = new DutchAddressAnalyzer(AnalyzerUseType.Query);
     	queryAnalyzer = new EntityAnalyzer(queryAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, queryAddressAnalyzer);
    }

    /**
     * POI names are tokenized with StandardTokenizer, lowercased, stemmed with the Dutch Snowball
     * stemmer and ICU-folded, with no body-pack filter.
     */
    public static class DutchPoiNameAnalyzer extends Analyzer
	{
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
	         final StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
	         LowerCaseFilter lowerCase = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
	         // The stemmer sees lowercased but unfolded words, so its suffix rules match the
	         // original Dutch letters.
	         TokenFilter stemmedTokens = AnalyzerUtil.getSnowballPorterFilterFactory("Dutch").create(lowerCase);
	         ICUFoldingFilter icuTokens = new ICUFoldingFilter(stemmedTokens);
	         // Lucene keeps the tokenizer as the reusable source and reads tokens from the last
	         // filter.
	         return new TokenStreamComponents(tokenizer,icuTokens);
		}
	}

	/**
	 * Adds the query body-pack filter and then PuncRemoverFilter to the POI chain; this analyzer
	 * serves the index group too, so admin bodies always go through the query variant.
	 */
	public static class DutchAdminBodyAnalyzer extends Analyzer
	{
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
	         final StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
	         LowerCaseFilter lowerCase = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
	         TokenFilter stemmedTokens = AnalyzerUtil.getSnowballPorterFilterFactory("Dutch").create(lowerCase);
	         ICUFoldingFilter icuTokens = new ICUFoldingFilter(stemmedTokens);
	         // BodyPackQueryFilterFactory is fed the folded, stemmed tokens, so it never sees
	         // accents or uppercase letters.
	         TokenStream bodyPackTokens = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuTokens);
	         PuncRemoverFilter puncRemoveTokens = new PuncRemoverFilter(bodyPackTokens);
	         return new TokenStreamComponents(tokenizer,puncRemoveTokens);
		}
	}
	
	/**
	 * The admin chain matches the admin-body chain up to folding, then ends in the body-pack
	 * filter chosen by useType.
	 */
	public static class DutchAdminAnalyzer extends Analyzer
	{
		AnalyzerUseType useType;
		public DutchAdminAnalyzer(AnalyzerUseType useType)
		{
			this.useType = useType;
		}

		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
	         final StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
	         LowerCaseFilter lowerCase = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
	         TokenFilter stemmedTokens = AnalyzerUtil.getSnowballPorterFilterFactory("Dutch").create(lowerCase);
	         ICUFoldingFilter icuTokens = new ICUFoldingFilter(stemmedTokens);
	         TokenStream bodyPackTokens = null;
	         // An exact Index match is required; Query, or a null useType, leads to the query
	         // factory.
	         if (AnalyzerUseType.Index == useType)
	        	 bodyPackTokens = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuTokens);
	         else
		         bodyPackTokens = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuTokens);

	         return new TokenStreamComponents(tokenizer,bodyPackTokens);
		}
	}
	
	/**
	 * Address text is split on whitespace and is not stemmed, so punctuation stays inside tokens:
	 * "Café 7A" yields "café" and "7a", folded to "cafe" and "7a".
	 */
	public static class DutchAddressAnalyzer extends Analyzer
	{
		AnalyzerUseType useType;
		public DutchAddressAnalyzer(AnalyzerUseType useType)
		{
			this.useType = useType;
		}

		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
	         final WhitespaceTokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_45, reader);
	         LowerCaseFilter lowerCase = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
	         // ICU folding runs straight after lowercasing because no stemmer sits between them in
	         // this chain.
	         ICUFoldingFilter icuTokens = new ICUFoldingFilter(lowerCase);
	         TokenStream bodyPackTokens = null;
	         if (AnalyzerUseType.Index == useType)
	        	 bodyPackTokens = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuTokens);
	         else
		         bodyPackTokens = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuTokens);
	         return new TokenStreamComponents(tokenizer,bodyPackTokens);
		}
	}
}
