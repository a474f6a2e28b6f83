/*
 * Eagerly built singleton whose model, street-body and POI analyzers pass "CAN" as their country
 * argument.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class CANEntityAnalyzer extends ModelEntityAnalyzer {
	private static CANEntityAnalyzer instance = new CANEntityAnalyzer();
	private CANEntityAnalyzer() {
		super("CAN");
	}
	
	public static CANEntityAnalyzer getInstance() {
		return instance;
	}
}
