/*
 * Bundles three Lucene analyzers that share one country list: a model analyzer, a street-body
 * analyzer and a POI analyzer. The constructor builds all three once. Each inner analyzer reads
 * the outer countryList whenever Lucene asks it for token stream components, and passes the list
 * as the "country" argument to its filter factories. All three start with the special-character
 * tokenizer, lowercasing and ICU folding, and differ only in which filters follow. Subclasses fix
 * the country list and expose one shared instance.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.onebox.parser.analyzer.KnowledgeFilterFactory;
import com.fenvovel.onebox.parser.analyzer.SpecialCharTokenizerFactory;
import com.fenvovel.onebox.parser.analyzer.StreetBodyFilterFactory;
import com.fenvovel.onebox.parser.analyzer.Word2NumberFilterFactory;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.util.Version;

public class ModelEntityAnalyzer {
	/**
	 * Comma-separated list such as "DEU,AUT,LIE", handed unchanged to every filter factory below.
	 */
	private String countryList;
	private ModelAnalyzer modelAnalyzer;
	private StreetBodyAnalyzer stBodyAnalyzer;
	private PoiAnalyzer poiAnalyzer;
	
	protected ModelEntityAnalyzer(String countryList) {
		this.countryList = countryList;
		// Inside this class the unqualified names resolve to the inner analyzers below, not to the
		// package-level ModelAnalyzer that takes a language.
		this.modelAnalyzer = new ModelAnalyzer();
		this.stBodyAnalyzer = new StreetBodyAnalyzer();
		this.poiAnalyzer = new PoiAnalyzer();
	}
	
	public Analyzer getModelAnalyzer() {
		return this.modelAnalyzer;
	}
	
	public Analyzer getStreetBodyAnalyzer() {
		return this.stBodyAnalyzer;
	}
	
	public Analyzer getPoiAnalyzer() {
		return this.poiAnalyzer;
	}
	
	public class ModelAnalyzer extends Analyzer {
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
			Tokenizer source = new SpecialCharTokenizerFactory(CommonAnalyzer.EMPTY_ARGS).create(reader);
	        TokenStream result = new LowerCaseFilter(Version.LUCENE_45, source);
	        result = new ICUFoldingFilter(result);
	        // Built fresh on each call rather than shared, so each token stream gets its own map
	        // holding only the country list.
	        Map<String, String> args = new HashMap<String, String>();
	        args.put("country", ModelEntityAnalyzer.this.countryList);
	        // The knowledge filter runs before the word-to-number filter, so it receives the
	        // folded tokens first.
	        result = new KnowledgeFilterFactory(args).create(result);
            result = new Word2NumberFilterFactory(args).create(result);
	        return new TokenStreamComponents(source, result);
		}
	}
	
	public class StreetBodyAnalyzer extends Analyzer {
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
			Tokenizer source = new SpecialCharTokenizerFactory(CommonAnalyzer.EMPTY_ARGS).create(reader);
	        TokenStream result = new LowerCaseFilter(Version.LUCENE_45, source);
	        result = new ICUFoldingFilter(result);
	        Map<String, String> args = new HashMap<String, String>();
	        args.put("country", ModelEntityAnalyzer.this.countryList);
	        result = new KnowledgeFilterFactory(args).create(result);
	        result = new Word2NumberFilterFactory(args).create(result);
	        // Identical to the model chain except for this final stage, which only sees tokens
	        // that have already passed the knowledge and number filters.
	        result = new StreetBodyFilterFactory(args).create(result);
	        return new TokenStreamComponents(source, result);
		}
	}
	
	public class PoiAnalyzer extends Analyzer {
		@Override
		protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
			Map<String, String> args = new HashMap<String, String>();
	        args.put("country", ModelEntityAnalyzer.this.countryList);
			Tokenizer source = new SpecialCharTokenizerFactory(CommonAnalyzer.EMPTY_ARGS).create(reader);
	        TokenStream result = new LowerCaseFilter(Version.LUCENE_45, source);
            result = new ICUFoldingFilter(result);
            // The POI chain has no knowledge filter, so folded tokens go straight to the number
            // filter.
            result = new Word2NumberFilterFactory(args).create(result);
	        return new TokenStreamComponents(source, result);
		}
	}
}
