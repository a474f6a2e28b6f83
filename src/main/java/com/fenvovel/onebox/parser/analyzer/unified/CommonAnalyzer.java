/*
 * Holds shared analysis helpers for this package: an empty argument map for tokenizer factories
 * and one lowercase keyword analyzer that every caller reuses.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

public class CommonAnalyzer {
	/**
	 * One mutable map handed to each tokenizer factory here that needs no arguments, so anything
	 * put into it would reach all of them.
	 */
	static Map<String, String> EMPTY_ARGS = new HashMap<String, String>();
	private static Analyzer lowerCaseAnalyzer = new LowercaseAnalyzer();

	public static Analyzer getLowerCaseAnalyzer() {
		return lowerCaseAnalyzer;
	}
	
	public static class LowercaseAnalyzer extends Analyzer {
		protected TokenStreamComponents createComponents(
				final String fieldName, final Reader reader) {
			// The keyword tokenizer emits the whole input as a single token, so "Main ST" comes
			// out as the one term "main st" rather than two words.
			KeywordTokenizer keywordTokenizer = new KeywordTokenizer(reader);
			LowerCaseFilter tokenStream = new LowerCaseFilter(
					Version.LUCENE_45, keywordTokenizer);

			return new TokenStreamComponents(keywordTokenizer, tokenStream);
		}

	}
}
