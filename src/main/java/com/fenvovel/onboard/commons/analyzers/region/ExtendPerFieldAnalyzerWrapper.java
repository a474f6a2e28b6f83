package com.fenvovel.onboard.commons.analyzers.region;

import java.util.Collections;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;

/**
 * Chooses the analyzer by field name, as Lucene's PerFieldAnalyzerWrapper does (that class is
 * final): fields of the map get their own analyzer, all others the default one. It also lets the
 * region analyzers read back the default and the per-field analyzers.
 */
public class ExtendPerFieldAnalyzerWrapper extends AnalyzerWrapper
{
    private final Analyzer defaultAnalyzer;
    private final Map<String, Analyzer> fieldAnalyzers;

    public ExtendPerFieldAnalyzerWrapper(Analyzer defaultAnalyzer)
    {
        this(defaultAnalyzer, null);
    }

    public ExtendPerFieldAnalyzerWrapper(Analyzer defaultAnalyzer, Map<String, Analyzer> fieldAnalyzers)
    {
        super(PER_FIELD_REUSE_STRATEGY);
        this.defaultAnalyzer = defaultAnalyzer;
        this.fieldAnalyzers = (fieldAnalyzers != null) ? fieldAnalyzers : Collections.<String, Analyzer>emptyMap();
    }

    @Override
    protected Analyzer getWrappedAnalyzer(String fieldName)
    {
        Analyzer analyzer = fieldAnalyzers.get(fieldName);
        return (analyzer != null) ? analyzer : defaultAnalyzer;
    }

    @Override
    public String toString()
    {
        return "ExtendPerFieldAnalyzerWrapper(" + fieldAnalyzers + ", default=" + defaultAnalyzer + ")";
    }
}
