/*
 * Eager singleton that passes the comma-separated codes "ROU,MDA" to ModelEntityAnalyzer;
 * getInstance returns that one shared object.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

public class ROUEntityAnalyzer extends ModelEntityAnalyzer{
    private static ROUEntityAnalyzer instance = new ROUEntityAnalyzer();

    private ROUEntityAnalyzer(){
        super("ROU,MDA"); //Romania, Moldova
    }

    public static ROUEntityAnalyzer getInstance(){
        return instance;
    }
}
