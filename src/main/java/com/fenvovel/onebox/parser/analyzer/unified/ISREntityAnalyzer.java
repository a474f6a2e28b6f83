/*
 * Eagerly built singleton whose model, street-body and POI analyzers pass "ISR" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class ISREntityAnalyzer extends ModelEntityAnalyzer {
	private static ISREntityAnalyzer instance = new ISREntityAnalyzer();
	private ISREntityAnalyzer() {
		super("ISR");
	}
	
	public static ISREntityAnalyzer getInstance() {
		return instance;
	}
}
