/*
 * Eagerly built singleton whose model, street-body and POI analyzers pass "MEX" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class MEXEntityAnalyzer extends ModelEntityAnalyzer {
	private static MEXEntityAnalyzer instance = new MEXEntityAnalyzer();
	private MEXEntityAnalyzer() {
		super("MEX");
	}
	
	public static MEXEntityAnalyzer getInstance() {
		return instance;
	}
}
