/*
 * Eagerly built singleton whose model, street-body and POI analyzers pass "HUN" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class HUNEntityAnalyzer extends ModelEntityAnalyzer {
	private static HUNEntityAnalyzer instance = new HUNEntityAnalyzer();
	private HUNEntityAnalyzer() {
		super("HUN");
	}
	
	public static HUNEntityAnalyzer getInstance() {
		return instance;
	}
}
