/*
 * Builds the Quechua index-side and query-side entity analyzers once, as a singleton, from four
 * nested Lucene analyzers. The private constructor creates one admin-body and one POI-name
 * analyzer and hands those same two objects to both EntityAnalyzer instances. The admin and
 * address analyzers are built twice, once per AnalyzerUseType. Callers reach the pair through
 * getInstance() and the inherited getAnalyzer(type). None of these chains stems words; they differ
 * in tokenizer, in folding and in which BodyPack filter runs last.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class QuechuanEntityAnalyzer extends QueryIndexAnalyzer {
	
	/**
	 * Created eagerly when the class is initialised, so getInstance() never returns null and needs
	 * no locking.
	 */
	private static QuechuanEntityAnalyzer instance = new QuechuanEntityAnalyzer();
	
	public static QuechuanEntityAnalyzer getInstance(){
		return instance;
	}
	
	private QuechuanEntityAnalyzer() {
		Analyzer adminBodyAnalyzer = new QuechuanAdminBodyAnalyzer();
		Analyzer poiNameAnalyzer = new QuechuanPoiNameAnalyzer();
		Analyzer addressIndexAnalyzer = new QuechuanAddressAnalyzer(AnalyzerUseType.Index);
		Analyzer adminIndexAnalyzer = new QuechuanAdminAnalyzer(AnalyzerUseType.Index);
		// The query pairing below differs from this one only in the first and fourth arguments;
		// the body and POI analyzers are the same objects in both.
		indexAnalyzer = new EntityAnalyzer(adminIndexAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressIndexAnalyzer);
		
		Analyzer addressQueryAnalyzer = new QuechuanAddressAnalyzer(AnalyzerUseType.Query);
		Analyzer adminQueryAnalyzer = new QuechuanAdminAnalyzer(AnalyzerUseType.Query);
		queryAnalyzer = new EntityAnalyzer(adminQueryAnalyzer , adminBodyAnalyzer , poiNameAnalyzer, addressQueryAnalyzer);
	}
	
	public static class QuechuanPoiNameAnalyzer extends Analyzer {
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
			 // KeywordTokenizer emits the whole input as one token, so "Plaza Mayor" stays the
			 // single term "plaza mayor" after lowercasing. There is no ICU folding here, so
			 // accents survive, unlike in the other three chains.
			 Tokenizer source = new KeywordTokenizer(reader);
		        TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
		        return new TokenStreamComponents(source, filter);
		}
	}
	
	public static class QuechuanAdminBodyAnalyzer extends Analyzer {
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
			// StandardTokenizer splits on Unicode word boundaries and drops punctuation. This
			// chain always ends with the query-side BodyPack filter, whatever use type the
			// enclosing EntityAnalyzer has.
			Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
	        TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
	        filter = new ICUFoldingFilter(filter);
	        filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
	        return new TokenStreamComponents(source, filter);
		}
	}
	
	
	public static class QuechuanAdminAnalyzer extends Analyzer {
		AnalyzerUseType useType;
		
		public QuechuanAdminAnalyzer(AnalyzerUseType useType) {
			this.useType = useType;
		}
	
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
			Tokenizer source = new StandardTokenizer(Version.LUCENE_45, reader);
	        TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
	        filter = new ICUFoldingFilter(filter);
	        // Any useType other than Index, null included, takes the query branch.
	        if(AnalyzerUseType.Index == useType){
	        	filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
	        }else{
	        	filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(filter);
	        }
	        return new TokenStreamComponents(source, filter);
		}
	}
	
	
	public static class QuechuanAddressAnalyzer extends Analyzer {
		AnalyzerUseType useType;
		public QuechuanAddressAnalyzer(AnalyzerUseType useType){
			this.useType = useType;
		}
		
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
			// WhitespaceTokenizer splits only on whitespace, so punctuation stays attached:
			// "12-B," remains one token, "12-b,", until it reaches the BodyPack filter.
			Tokenizer source = new WhitespaceTokenizer(Version.LUCENE_45, reader);
	        TokenStream filter = new LowerCaseFilter(Version.LUCENE_45, source);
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
