/*
 * Eagerly built singleton whose analyzers pass the comma-separated list "FIN,EST" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class FINEntityAnalyzer extends ModelEntityAnalyzer {
	private static FINEntityAnalyzer instance = new FINEntityAnalyzer();
	private FINEntityAnalyzer() {
		super("FIN,EST");
	}
	
	public static FINEntityAnalyzer getInstance() {
		return instance;
	}
}
