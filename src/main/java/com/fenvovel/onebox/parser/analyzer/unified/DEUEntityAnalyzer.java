/*
 * Eagerly built singleton whose analyzers pass the comma-separated list "DEU,AUT,LIE" as their
 * country argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class DEUEntityAnalyzer extends ModelEntityAnalyzer {
	private static DEUEntityAnalyzer instance = new DEUEntityAnalyzer();
	private DEUEntityAnalyzer() {
		super("DEU,AUT,LIE");
	}
	
	public static DEUEntityAnalyzer getInstance() {
		return instance;
	}
}
