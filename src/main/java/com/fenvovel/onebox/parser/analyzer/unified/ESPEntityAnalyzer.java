/*
 * Eagerly built singleton whose analyzers pass the comma-separated list "ESP,PRT,AND" as their
 * country argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class ESPEntityAnalyzer extends ModelEntityAnalyzer {
	private static ESPEntityAnalyzer instance = new ESPEntityAnalyzer();
	private ESPEntityAnalyzer() {
		super("ESP,PRT,AND");
	}
	
	public static ESPEntityAnalyzer getInstance() {
		return instance;
	}
}
