/*
 * Eagerly built singleton whose model, street-body and POI analyzers pass "BRA" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class BRAEntityAnalyzer extends ModelEntityAnalyzer {
	private static BRAEntityAnalyzer instance = new BRAEntityAnalyzer();
	private BRAEntityAnalyzer() {
		super("BRA");
	}
	
	public static BRAEntityAnalyzer getInstance() {
		return instance;
	}
}
