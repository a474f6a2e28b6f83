/*
 * Eagerly built singleton whose analyzers pass the comma-separated list "CZE,SVK" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class CZEEntityAnalyzer extends ModelEntityAnalyzer {
	private static CZEEntityAnalyzer instance = new CZEEntityAnalyzer();
	private CZEEntityAnalyzer() {
		super("CZE,SVK");
	}
	
	public static CZEEntityAnalyzer getInstance() {
		return instance;
	}
}
