/*
 * Eagerly built singleton whose model, street-body and POI analyzers pass "EGY" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class EGYEntityAnalyzer extends ModelEntityAnalyzer {
	private static EGYEntityAnalyzer instance = new EGYEntityAnalyzer();
	private EGYEntityAnalyzer() {
		super("EGY");
	}
	
	public static EGYEntityAnalyzer getInstance() {
		return instance;
	}
}
