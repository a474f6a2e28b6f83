/*
 * Singleton that hands out the Chinese name analyzer from the shared language package instead of
 * building its own chain.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;

import org.apache.lucene.analysis.Analyzer;

public class CHNEntityAnalyzer {
	private static CHNEntityAnalyzer instance = new CHNEntityAnalyzer();
	
	public static CHNEntityAnalyzer getInstance() {
		return instance;
	}
	
	public Analyzer getAnalyzer() {
		// Each call goes back to ChineseEntityAnalyzer, passing the flags true and false.
		return ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false);
	}
}
