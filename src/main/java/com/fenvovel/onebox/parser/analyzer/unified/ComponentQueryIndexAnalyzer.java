/*
 * Base for components that keep two analyzers, one for indexing and one for queries, each built
 * once per instance through the subclass hook.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import org.apache.lucene.analysis.Analyzer;

public abstract class ComponentQueryIndexAnalyzer {
	/**
	 * These initializers run before any subclass constructor body, so createAnalyzer must not
	 * depend on subclass fields.
	 */
	Analyzer indexAnalyzer = createAnalyzer(AnalyzerUseType.Index);
	Analyzer queryAnalyzer = createAnalyzer(AnalyzerUseType.Query);
	protected ComponentQueryIndexAnalyzer() {}
	public Analyzer getAnalyzer(AnalyzerUseType type) {
		// Any type other than Index, null included, yields the query analyzer.
		if(AnalyzerUseType.Index == type) {
			return indexAnalyzer;
		} else {
			return queryAnalyzer;
		}
	}
	abstract Analyzer createAnalyzer(AnalyzerUseType useType);
}
