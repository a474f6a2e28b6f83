/*
 * Eagerly built singleton that gives ModelEntityAnalyzer eight comma-separated ISO3 country codes;
 * the private constructor leaves getInstance as the only way to obtain it.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

/**
 * Entity analyzer for Argentina / South America entity.
 */
public class ARGEntityAnalyzer extends ModelEntityAnalyzer {

    private static ARGEntityAnalyzer instance = new ARGEntityAnalyzer();

    private ARGEntityAnalyzer() {
        super("ARG,CHL,COL,URY,VEN,PER,PRY,PAN");
    }

    public static ARGEntityAnalyzer getInstance() {
        return instance;
    }
}
