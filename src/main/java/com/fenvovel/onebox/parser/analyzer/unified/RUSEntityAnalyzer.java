/*
 * Eager singleton that passes the comma-separated codes "RUS,BLR,UKR,KAZ" to ModelEntityAnalyzer;
 * getInstance is the only way to reach it.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class RUSEntityAnalyzer extends ModelEntityAnalyzer{
    private static RUSEntityAnalyzer instance = new RUSEntityAnalyzer();

    private RUSEntityAnalyzer(){
        super("RUS,BLR,UKR,KAZ"); //Russia, Belarus, Ukraine, Kazakhstan
    }

    public static RUSEntityAnalyzer getInstance(){
        return instance;
    }
}
