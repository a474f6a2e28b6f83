/*
 * Builds the Danish pair of entity analyzers: one EntityAnalyzer for indexing and one for
 * querying, both reached through a single instance created when the class loads. Each nested
 * Analyzer assembles its Lucene filter chain in createComponents, which Lucene calls when it needs
 * a token stream. The fieldName argument is ignored, so every field gets the same chain. The
 * admin-body and POI-name analyzers are shared by both groups. The admin and address analyzers are
 * built once per AnalyzerUseType and differ only in which body-pack filter factory ends their
 * chain.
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

public class DanishEntityAnalyzer extends QueryIndexAnalyzer 
{
	/**
	 * Built during class initialization, so the private constructor runs once and getInstance
	 * never returns null.
	 */
	private static DanishEntityAnalyzer instance = new DanishEntityAnalyzer();

	public static DanishEntityAnalyzer getInstance()
	{
		return instance;
	}

    /**
     * Fills indexAnalyzer and queryAnalyzer, fields inherited from QueryIndexAnalyzer; nothing
     * else writes them here.
     */
    private DanishEntityAnalyzer() 
    {
    	// These two serve both groups because their chains take no use type; the admin-body chain
    	// always ends in the query body-pack filter, even inside the index group.
    	DanishAdminBodyAnalyzer adminBodyAnalyzer = new DanishAdminBodyAnalyzer();
     	DanishPoiNameAnalyzer poiNameAnalyzer = new DanishPoiNameAnalyzer();
     	DanishAdminAnalyzer indexAdminAnalyzer = new DanishAdminAnalyzer(AnalyzerUseType.Index);
     	DanishAddressAnalyzer indexAddressAnalyzer = new DanishAddressAnalyzer(AnalyzerUseType.Index);
     	// EntityAnalyzer takes admin, admin body, POI name, then street, so the address analyzer
     	// must go last to land in the street slot.
     	indexAnalyzer = new EntityAnalyzer(indexAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, indexAddressAnalyzer);

     	// The query-side instances differ from the index ones only in useType, which switches the
     	// final factory from BodyPackIndexFilterFactory to BodyPackQueryFilterFactory.
     	DanishAdminAnalyzer queryAdminAnalyzer = new DanishAdminAnalyzer(AnalyzerUseType.Query);
     	DanishAddressAnalyzer queryAddressAnalyzer = new DanishAddressAnalyzer(AnalyzerUseType.Query);
     	queryAnalyzer = new EntityAnalyzer(queryAdminAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, queryAddressAnalyzer);
    }

    /**
     * POI names get standard word splitting, lowercasing, Danish Snowball stemming and ICU
     * folding, and no body-pack step.
     */
    public static class DanishPoiNameAnalyzer extends Analyzer
	{
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
	         final StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
	         LowerCaseFilter lowerCase = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
	         // Stemming comes before folding so the Danish stemmer's rules match the original
	         // letters rather than their accent-stripped forms.
	         TokenFilter stemmedTokens = AnalyzerUtil.getSnowballPorterFilterFactory("Danish").create(lowerCase);
	         ICUFoldingFilter icuTokens = new ICUFoldingFilter(stemmedTokens);
	         // The tokenizer is passed as the source so Lucene can reset it with a new Reader when
	         // it reuses these components; the last filter is the stream that consumers read.
	         return new TokenStreamComponents(tokenizer,icuTokens);
		}
	}

	/**
	 * The same stemmed, folded chain as POI names, then the query body-pack filter, then
	 * PuncRemoverFilter; in this order, PuncRemoverFilter works on the body-pack output.
	 */
	public static class DanishAdminBodyAnalyzer extends Analyzer
	{
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
	         final StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
	         LowerCaseFilter lowerCase = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
	         TokenFilter stemmedTokens = AnalyzerUtil.getSnowballPorterFilterFactory("Danish").create(lowerCase);
	         ICUFoldingFilter icuTokens = new ICUFoldingFilter(stemmedTokens);
	         TokenStream bodyPackTokens = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuTokens);
	         PuncRemoverFilter puncRemoveTokens = new PuncRemoverFilter(bodyPackTokens);
	         return new TokenStreamComponents(tokenizer,puncRemoveTokens);
		}
	}
	
	/**
	 * Admin names use the stemmed, folded chain plus a body-pack filter chosen by useType, and no
	 * PuncRemoverFilter.
	 */
	public static class DanishAdminAnalyzer extends Analyzer
	{
		AnalyzerUseType useType;
		public DanishAdminAnalyzer(AnalyzerUseType useType)
		{
			this.useType = useType;
		}

		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
	         final StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
	         LowerCaseFilter lowerCase = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
	         TokenFilter stemmedTokens = AnalyzerUtil.getSnowballPorterFilterFactory("Danish").create(lowerCase);
	         ICUFoldingFilter icuTokens = new ICUFoldingFilter(stemmedTokens);
	         TokenStream bodyPackTokens = null;
	         // Only Index picks the index factory; Query, or any other value including null, falls
	         // to the query factory.
	         if (AnalyzerUseType.Index == useType)
	        	 bodyPackTokens = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuTokens);
	         else
		         bodyPackTokens = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(icuTokens);

	         return new TokenStreamComponents(tokenizer,bodyPackTokens);
		}
	}
	
	/**
	 * Addresses are split on whitespace only and are never stemmed, so punctuation stays attached
	 * to its word and a house number stays whole: "Allé 12B" becomes "allé" and "12b", then "alle"
	 * and "12b" after folding.
	 */
	public static class DanishAddressAnalyzer extends Analyzer
	{
		AnalyzerUseType useType;
		public DanishAddressAnalyzer(AnalyzerUseType useType)
		{
			this.useType = useType;
		}

		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
	         final WhitespaceTokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_45, reader);
	         LowerCaseFilter lowerCase = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
	         // Folding follows lowercasing here, as in the other chains, but with no stemmer in
	         // between.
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
