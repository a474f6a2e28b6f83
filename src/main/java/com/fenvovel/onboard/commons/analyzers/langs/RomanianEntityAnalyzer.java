/*
 * Assembles the Romanian entity analyzer singleton. A private constructor wires four nested Lucene
 * analyzers into an index-side and a query-side EntityAnalyzer, and the two share one admin-body
 * and one POI-name instance. Every chain lowercases, then runs the Snowball stemmer obtained from
 * AnalyzerUtil for "Romanian", then applies ICU folding, so stemming sees the original diacritics.
 * The admin and address chains end with the index or query BodyPack filter according to their
 * AnalyzerUseType. The admin-body chain always uses the query filter followed by
 * PuncRemoverFilter. Callers use getInstance() and then getAnalyzer(type).
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.util.TokenFilterFactory;
import org.apache.lucene.util.Version;

public class RomanianEntityAnalyzer extends QueryIndexAnalyzer{
	
	/**
	 * Built eagerly at class initialisation, so the constructor runs once per class loader and
	 * getInstance() never returns null.
	 */
	private static RomanianEntityAnalyzer instance = new RomanianEntityAnalyzer();
	
	public static RomanianEntityAnalyzer getInstance(){
		return instance;
	}
	
	private RomanianEntityAnalyzer() {
		Analyzer adminBodyAnalyzer = new RomanianAdminBodyAnalyzer();
		Analyzer poiNameAnalyzer = new RomanianPoiNameAnalyzer();
		Analyzer addressIndexAnalyzer = new RomanianAddressAnalyzer(AnalyzerUseType.Index);
		Analyzer adminIndexAnalyzer = new RomanianAdminAnalyzer(AnalyzerUseType.Index);
		indexAnalyzer = new EntityAnalyzer(adminIndexAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressIndexAnalyzer);
		
		Analyzer addressQueryAnalyzer = new RomanianAddressAnalyzer(AnalyzerUseType.Query);
		Analyzer adminQueryAnalyzer = new RomanianAdminAnalyzer(AnalyzerUseType.Query);
		// Only the admin and address arguments change between the two EntityAnalyzers; the body
		// and POI analyzers are the same objects as above.
		queryAnalyzer = new EntityAnalyzer(adminQueryAnalyzer , adminBodyAnalyzer , poiNameAnalyzer, addressQueryAnalyzer);
	}
	
	public static class RomanianPoiNameAnalyzer extends Analyzer {
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
	        // Unlike the Quechua POI chain, this one splits on word boundaries and stems, so a
	        // multi-word name yields several stemmed terms rather than one.
	        Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
	        TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
	        // A new factory is requested each time components are built. Lucene's Analyzer reuses
	        // components per thread, so this normally runs once per thread rather than once per
	        // document.
	        TokenFilterFactory factory = AnalyzerUtil.getSnowballPorterFilterFactory("Romanian");
	        filter = factory.create(filter);
	        // Folding comes after stemming. Moving it earlier would strip letters such as ă or ș
	        // before the Romanian stemmer matches its suffixes.
	        filter = new ICUFoldingFilter(filter);
	        return new TokenStreamComponents(source, filter);
		}
	}
	
	
	public static class RomanianAdminBodyAnalyzer extends Analyzer {
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
			Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
	        TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
	        TokenFilterFactory factory = AnalyzerUtil.getSnowballPorterFilterFactory("Romanian");
	        filter = factory.create(filter);
	        filter = new ICUFoldingFilter(filter);
	        
	        filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
	        // PuncRemoverFilter appears only in this admin-body chain, and it runs after the
	        // BodyPack filter, so it sees that filter's output.
	        filter = new PuncRemoverFilter(filter);
	        return new TokenStreamComponents(source, filter);
		}
	}
	
	
	public static class RomanianAdminAnalyzer extends Analyzer {
		AnalyzerUseType useType;
		
		public RomanianAdminAnalyzer(AnalyzerUseType useType) {
			this.useType = useType;
		}
		
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
			Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
	        TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
	        TokenFilterFactory factory = AnalyzerUtil.getSnowballPorterFilterFactory("Romanian");
	        filter = factory.create(filter);
	        filter = new ICUFoldingFilter(filter);
	        // Index selects the index-side BodyPack filter; every other value, including null,
	        // falls to the query side.
	        if(AnalyzerUseType.Index == useType){
	        	filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
	        }else{
	        	filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
	        }
	        return new TokenStreamComponents(source, filter);
		}
	}
	
	
	public static class RomanianAddressAnalyzer extends Analyzer {
		AnalyzerUseType useType;
		public RomanianAddressAnalyzer(AnalyzerUseType useType){
			this.useType = useType;
		}
		
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
			// Whitespace tokenizing keeps punctuation inside tokens, so "Str. Unirii" gives "str."
			// and "unirii" before stemming.
			Tokenizer source = new WhitespaceTokenizer(Version.LUCENE_45, reader);
	        TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
	        TokenFilterFactory factory = AnalyzerUtil.getSnowballPorterFilterFactory("Romanian");
	        filter = factory.create(filter);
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
