/*
 * Eagerly built singleton whose analyzers pass the comma-separated list "NLD,BEL" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class NLDEntityAnalyzer extends ModelEntityAnalyzer {
	private static NLDEntityAnalyzer instance = new NLDEntityAnalyzer();
	private NLDEntityAnalyzer() {
		super("NLD,BEL");
	}
	
	public static NLDEntityAnalyzer getInstance() {
		return instance;
	}
}
