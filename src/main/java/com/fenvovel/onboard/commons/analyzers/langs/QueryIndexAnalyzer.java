/*
 * Holds an index-side and a query-side EntityAnalyzer and returns one of them by use type; each
 * subclass fills both fields in its constructor.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestConfig;

public abstract class QueryIndexAnalyzer
{
    protected static final boolean POI_NEED_STEMMING = AutosuggestConfig.getPoiStemming();
    EntityAnalyzer indexAnalyzer;
    EntityAnalyzer queryAnalyzer;

    public EntityAnalyzer getAnalyzer(AnalyzerUseType type)
    {
        // Any value other than Index, including null, falls through to the query analyzer.
        if (AnalyzerUseType.Index == type)
        {
            return indexAnalyzer;
        }
        else
        {
            return queryAnalyzer;
        }
    }
}
