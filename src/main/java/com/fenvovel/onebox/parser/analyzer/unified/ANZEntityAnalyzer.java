/*
 * Eagerly built singleton whose analyzers pass the comma-separated list "AUS,NZL" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class ANZEntityAnalyzer extends ModelEntityAnalyzer {
	private static ANZEntityAnalyzer instance = new ANZEntityAnalyzer();
	private ANZEntityAnalyzer() {
		super("AUS,NZL");
	}
	
	public static ANZEntityAnalyzer getInstance() {
		return instance;
	}
}
