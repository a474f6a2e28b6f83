/*
 * Creates an index analyzer and a query analyzer once, in the constructor, through the subclass
 * hook createAnalyzer, and returns one or the other by use type.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;

import org.apache.lucene.analysis.Analyzer;

public abstract class ComponentQueryIndexAnalyzer {
    Analyzer indexAnalyzer;
    Analyzer queryAnalyzer;

    protected
    ComponentQueryIndexAnalyzer() {
        // These calls run before any subclass field is initialized, so an override of
        // createAnalyzer must not read subclass instance fields.
        indexAnalyzer = createAnalyzer(AnalyzerUseType.Index);
        queryAnalyzer = createAnalyzer(AnalyzerUseType.Query);
    }

    public Analyzer
    getAnalyzer(AnalyzerUseType usingType) {
        // Any value other than Index, null included, gets the query analyzer.
        return AnalyzerUseType.Index == usingType ? indexAnalyzer : queryAnalyzer;
    }

    abstract Analyzer
    createAnalyzer(AnalyzerUseType type);
}
