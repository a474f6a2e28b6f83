/*
 * Eagerly built singleton whose analyzers pass the comma-separated list "CHE,LUX" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class CHEEntityAnalyzer extends ModelEntityAnalyzer {
	private static CHEEntityAnalyzer instance = new CHEEntityAnalyzer();
	private CHEEntityAnalyzer() {
		super("CHE,LUX");
	}
	
	public static CHEEntityAnalyzer getInstance() {
		return instance;
	}
}
