/*
 * Shared holder for Chinese name analyzers; both getters delegate to ChineseEntityAnalyzer on
 * every call with the flags true and false, and this class stores no analyzer of its own.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;

import org.apache.lucene.analysis.Analyzer;

/**
 * Entity analyzer for Chinese named entity.
 */
public class CHNEntityAnalyzer {

    private static CHNEntityAnalyzer instance = new CHNEntityAnalyzer();

    public static CHNEntityAnalyzer getInstance() {
        return instance;
    }

    public Analyzer getAnalyzer() {
        return ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false);
    }

    public Analyzer getModelAnalyzer() {
        return ChineseEntityAnalyzer.getChineseNameAnalyzerForModel(true, false);
    }


}
