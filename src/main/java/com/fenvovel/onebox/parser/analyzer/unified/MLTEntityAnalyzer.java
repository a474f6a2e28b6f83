/*
 * Eagerly built singleton whose model, street-body and POI analyzers pass "MLT" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class MLTEntityAnalyzer extends ModelEntityAnalyzer {
	private static MLTEntityAnalyzer instance = new MLTEntityAnalyzer();
	private MLTEntityAnalyzer() {
		super("MLT");
	}
	
	public static MLTEntityAnalyzer getInstance() {
		return instance;
	}
}
