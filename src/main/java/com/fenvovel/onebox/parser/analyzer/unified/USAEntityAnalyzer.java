/*
 * Eager singleton that passes the comma-separated codes "USA,PRI,VIR" to ModelEntityAnalyzer;
 * getInstance returns that one shared object.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class USAEntityAnalyzer extends ModelEntityAnalyzer{
    private static USAEntityAnalyzer instance = new USAEntityAnalyzer();

    private USAEntityAnalyzer(){
        super("USA,PRI,VIR"); //USA, Puerto Rico, Virgin Islands
    }

    public static USAEntityAnalyzer getInstance(){
        return instance;
    }
}
