/*
 * Builds the per-field analyzer for North American POI fields. Each language's word-gram name
 * field gets that language's POI-name analyzer, and POIAnalyzerHelper then adds the shared name,
 * address and tag fields. Lucene's PerFieldAnalyzerWrapper sends every other field to a lowercase
 * analyzer. getInstance returns the single instance created when the class loads.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.FrenchEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.SpanishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;

/**
 * The analyzer for North America poi, it not only analyze the poi name, but analyze the poi attribute like street etc.
 */
public class NAPoiAnalyzer extends ComponentQueryIndexAnalyzer
{
    private static NAPoiAnalyzer instance = new NAPoiAnalyzer();

    public static NAPoiAnalyzer getInstance()
    {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(final AnalyzerUseType type)
    {
        final Map<String, Analyzer> analyzerMap = new HashMap<>();

        // These upper-case keys follow the helper's naming style; Lucene compares field names
        // exactly, so the indexed and queried names must match this case.
        analyzerMap.put("NAME_WORDGRAM_ENG",
                EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_FRE",
                FrenchEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_SPA",
                SpanishEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());

        // This runs after the language entries, so a helper key with the same name would replace
        // one of them; none of the helper's current keys overlap these three.
        POIAnalyzerHelper.loadCommonPOIAnalyzer(analyzerMap);

        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
