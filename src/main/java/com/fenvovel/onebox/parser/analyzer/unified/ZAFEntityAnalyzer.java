/*
 * Eager singleton that passes "ZAF" to ModelEntityAnalyzer; the private constructor leaves
 * getInstance as the only way to reach it.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class ZAFEntityAnalyzer extends ModelEntityAnalyzer{
    private static ZAFEntityAnalyzer instance = new ZAFEntityAnalyzer();

    private ZAFEntityAnalyzer(){
        super("ZAF"); //South Africa
    }

    public static ZAFEntityAnalyzer getInstance(){
        return instance;
    }
}
