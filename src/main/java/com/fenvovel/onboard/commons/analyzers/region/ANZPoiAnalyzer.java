/*
 * Builds the per-field analyzer for ANZ POI records. It maps the English POI name word-gram field,
 * adds the common POI fields from POIAnalyzerHelper, and wraps the map with a lowercase default in
 * ExtendPerFieldAnalyzerWrapper. The single instance is made at class load.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

public class ANZPoiAnalyzer extends ComponentQueryIndexAnalyzer
{
    private static ANZPoiAnalyzer instance = new ANZPoiAnalyzer();

    public static ANZPoiAnalyzer getInstance()
    {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType useType)
    {
        Map<String, Analyzer> tmpAnalyzerMap = new HashMap<>();
        tmpAnalyzerMap.put("NAME_WORDGRAM_ENG", EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getPoiNameAnalyzer());

        // The helper is called after the name entry, so any helper entry under the same key
        // replaces it.
        POIAnalyzerHelper.loadCommonPOIAnalyzer(tmpAnalyzerMap);

        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(),
                tmpAnalyzerMap);
    }

}
