/*
 * Eagerly built singleton whose analyzers pass the comma-separated list "FRA,MCO" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class FRAEntityAnalyzer extends ModelEntityAnalyzer {
	private static FRAEntityAnalyzer instance = new FRAEntityAnalyzer();
	private FRAEntityAnalyzer() {
		super("FRA,MCO");
	}
	
	public static FRAEntityAnalyzer getInstance() {
		return instance;
	}
}
