/*
 * Eagerly built singleton whose analyzers pass the comma-separated list "LTU,LVA" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class LTUEntityAnalyzer extends ModelEntityAnalyzer {
	private static LTUEntityAnalyzer instance = new LTUEntityAnalyzer();
	private LTUEntityAnalyzer() {
		super("LTU,LVA");
	}
	
	public static LTUEntityAnalyzer getInstance() {
		return instance;
	}
}
