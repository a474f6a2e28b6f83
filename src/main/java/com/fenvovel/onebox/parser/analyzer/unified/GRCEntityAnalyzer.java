/*
 * Eagerly built singleton whose analyzers pass the comma-separated list "GRC,CYP,CUN,BSB,NCY" as
 * their country argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class GRCEntityAnalyzer extends ModelEntityAnalyzer {
	private static GRCEntityAnalyzer instance = new GRCEntityAnalyzer();
	private GRCEntityAnalyzer() {
		super("GRC,CYP,CUN,BSB,NCY");
	}
	
	public static GRCEntityAnalyzer getInstance() {
		return instance;
	}
}
