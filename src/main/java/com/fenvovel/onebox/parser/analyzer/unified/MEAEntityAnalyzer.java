/*
 * Eagerly built singleton whose analyzers pass the comma-separated list
 * "ARE,BHR,JOR,KWT,LBN,OMN,QAT,SAU" as their country argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class MEAEntityAnalyzer extends ModelEntityAnalyzer {
	private static MEAEntityAnalyzer instance = new MEAEntityAnalyzer();
	private MEAEntityAnalyzer() {
		super("ARE,BHR,JOR,KWT,LBN,OMN,QAT,SAU");
	}
	
	public static MEAEntityAnalyzer getInstance() {
		return instance;
	}
}
