/*
 * Eagerly built singleton whose model, street-body and POI analyzers pass "ALB" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class ALBEntityAnalyzer extends ModelEntityAnalyzer {
	private static ALBEntityAnalyzer instance = new ALBEntityAnalyzer();
	private ALBEntityAnalyzer() {
		super("ALB");
	}
	
	public static ALBEntityAnalyzer getInstance() {
		return instance;
	}
}
