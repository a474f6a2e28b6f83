/*
 * Shared singleton entity analyzer for "THA" that replaces the parent's model analyzer with
 * Lucene's ThaiAnalyzer.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.th.ThaiAnalyzer;
import org.apache.lucene.util.Version;

public class THAEntityAnalyzer extends ModelEntityAnalyzer {
    private static THAEntityAnalyzer instance = new THAEntityAnalyzer();
    private THAEntityAnalyzer(){
        super("THA");
    }

    public static THAEntityAnalyzer getInstance(){
        return instance;
    }

    /**
     * A new ThaiAnalyzer is built on every call rather than cached.
     */
    @Override
    public Analyzer getModelAnalyzer() {
        return new ThaiAnalyzer(Version.LUCENE_45);
    }
}
