/*
 * Eagerly built singleton whose analyzers pass the comma-separated list "DNK,NOR,SWE,ISL" as their
 * country argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class DNKEntityAnalyzer extends ModelEntityAnalyzer {
	private static DNKEntityAnalyzer instance = new DNKEntityAnalyzer();
	private DNKEntityAnalyzer() {
		super("DNK,NOR,SWE,ISL");
	}
	
	public static DNKEntityAnalyzer getInstance() {
		return instance;
	}
}
