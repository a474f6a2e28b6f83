/*
 * Provides the Russian entity analyzer singleton. The private constructor builds four nested
 * Lucene analyzers and combines them into an index-side and a query-side EntityAnalyzer, which
 * share the same admin-body and POI-name objects. Each chain lowercases, applies
 * RussianLightStemFilter and then ICUFoldingFilter. The admin and address chains finish with the
 * index or query BodyPack filter chosen by their AnalyzerUseType. The admin-body chain always
 * finishes with the query filter plus PuncRemoverFilter. getInstance() and the inherited
 * getAnalyzer(type) are the entry points.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.ru.RussianLightStemFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class RussianEntityAnalyzer extends QueryIndexAnalyzer{
	
	/**
	 * Created during class initialisation, before any getInstance() call can return it.
	 */
	private static RussianEntityAnalyzer instance = new RussianEntityAnalyzer();
	
	public static RussianEntityAnalyzer getInstance(){
		return instance;
	}
	
	private RussianEntityAnalyzer() {
		Analyzer adminBodyAnalyzer = new RussianAdminBodyAnalyzer();
		Analyzer poiNameAnalyzer = new RussianPoiNameAnalyzer();
		Analyzer addressIndexAnalyzer = new RussianAddressAnalyzer(AnalyzerUseType.Index);
		Analyzer adminIndexAnalyzer = new RussianAdminAnalyzer(AnalyzerUseType.Index);
		// Index pairing: the index-side admin and address analyzers go with the shared body and
		// POI analyzers.
		indexAnalyzer = new EntityAnalyzer(adminIndexAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressIndexAnalyzer);
		
		Analyzer addressQueryAnalyzer = new RussianAddressAnalyzer(AnalyzerUseType.Query);
		Analyzer adminQueryAnalyzer = new RussianAdminAnalyzer(AnalyzerUseType.Query);
		queryAnalyzer = new EntityAnalyzer(adminQueryAnalyzer , adminBodyAnalyzer , poiNameAnalyzer, addressQueryAnalyzer);
	}
	
	public static class RussianPoiNameAnalyzer extends Analyzer {
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
	        // Word-boundary tokenizing plus light stemming. The POI chain has no BodyPack or
	        // punctuation stage.
	        Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
	        TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
	        
	        // The stemmer runs on lowercased text before folding, so it sees the letters as
	        // written, before ICU folding normalises them.
	        filter = new RussianLightStemFilter(filter);
	        filter = new ICUFoldingFilter(filter);
	        return new TokenStreamComponents(source, filter);
		}
	}
	
	
	public static class RussianAdminBodyAnalyzer extends Analyzer {
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
			Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
	        TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
	        filter = new RussianLightStemFilter(filter);
	        filter = new ICUFoldingFilter(filter);
	        filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
	        // Body text gets this extra punctuation stage after the query-side BodyPack filter;
	        // the admin chain below has none.
	        filter = new PuncRemoverFilter(filter);
	        return new TokenStreamComponents(source, filter);
		}
	}
	
	
	public static class RussianAdminAnalyzer extends Analyzer {
		AnalyzerUseType useType;
		
		public RussianAdminAnalyzer(AnalyzerUseType useType) {
			this.useType = useType;
		}
	
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
			Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
	        TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
	        filter = new RussianLightStemFilter(filter);
	        filter = new ICUFoldingFilter(filter);
	        // Index picks the index filter; Query, or any other value including null, picks the
	        // query filter.
	        if(AnalyzerUseType.Index == useType){
	        	filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
	        }else{
	        	filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
	        }
	        return new TokenStreamComponents(source, filter);
		}
	}
	
	
	public static class RussianAddressAnalyzer extends Analyzer {
		AnalyzerUseType useType;
		public RussianAddressAnalyzer(AnalyzerUseType useType){
			this.useType = useType;
		}
		
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
			// Whitespace tokenizing keeps punctuation attached, so "д. 5" gives "д." and "5",
			// where the StandardTokenizer in the admin chains would give "д" and "5".
			Tokenizer source = new WhitespaceTokenizer(Version.LUCENE_45, reader);
	        TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
	        filter = new RussianLightStemFilter(filter);
	        filter = new ICUFoldingFilter(filter);
	        if(AnalyzerUseType.Index == useType){
	        	filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
	        }else{
	        	filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
	        }
	        return new TokenStreamComponents(source, filter);
		}
	}

}
