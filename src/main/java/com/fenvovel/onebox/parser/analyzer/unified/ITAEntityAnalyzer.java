/*
 * Eagerly built singleton whose analyzers pass the comma-separated list "ITA,SMR,VAT" as their
 * country argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class ITAEntityAnalyzer extends ModelEntityAnalyzer {
	private static ITAEntityAnalyzer instance = new ITAEntityAnalyzer();
	private ITAEntityAnalyzer() {
		super("ITA,SMR,VAT");
	}
	
	public static ITAEntityAnalyzer getInstance() {
		return instance;
	}
}
