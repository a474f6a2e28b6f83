/*
 * Eagerly built singleton whose analyzers pass the comma-separated list "GBR,IRL,JEY,GGY,GIB,IMN"
 * as their country argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class GBREntityAnalyzer extends ModelEntityAnalyzer {
	private static GBREntityAnalyzer instance = new GBREntityAnalyzer();
	private GBREntityAnalyzer() {
		super("GBR,IRL,JEY,GGY,GIB,IMN");
	}
	
	public static GBREntityAnalyzer getInstance() {
		return instance;
	}
}
