/*
 * Eagerly built singleton whose model, street-body and POI analyzers pass "GEO" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class GEOEntityAnalyzer extends ModelEntityAnalyzer {
	private static GEOEntityAnalyzer instance = new GEOEntityAnalyzer();
	private GEOEntityAnalyzer() {
		super("GEO");
	}
	
	public static GEOEntityAnalyzer getInstance() {
		return instance;
	}
}
