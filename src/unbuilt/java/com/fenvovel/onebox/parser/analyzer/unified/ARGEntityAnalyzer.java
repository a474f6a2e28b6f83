/*
 * Eagerly built singleton whose analyzers pass the comma-separated list
 * "ARG,CHL,COL,URY,VEN,PER,PRY" as their country argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class ARGEntityAnalyzer extends ModelEntityAnalyzer {
	private static ARGEntityAnalyzer instance = new ARGEntityAnalyzer();
	private ARGEntityAnalyzer() {
		super("ARG,CHL,COL,URY,VEN,PER,PRY");
	}
	
	public static ARGEntityAnalyzer getInstance() {
		return instance;
	}
}
