/*
 * Builds the per-field analyzer for AF POI records. Each language's POI name analyzer is mapped to
 * the word-gram name field for English, French or Arabic, and POIAnalyzerHelper adds the common
 * POI fields. Lucene's PerFieldAnalyzerWrapper then sends every other field to a lowercase
 * analyzer. The single instance is created at class load.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.ArabicEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.FrenchEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;

public class AFPoiAnalyzer extends ComponentQueryIndexAnalyzer
{
    private static AFPoiAnalyzer instance = new AFPoiAnalyzer();

    public static AFPoiAnalyzer getInstance()
    {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType useType)
    {
        Map<String, Analyzer> tmpAnalyzerMap = new HashMap<>();
        // These keys are upper case, unlike the lower-case keys in the admin and street maps.
        // PerFieldAnalyzerWrapper matches field names exactly, so indexed field names must use
        // this casing.
        tmpAnalyzerMap.put("NAME_WORDGRAM_ENG", EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getPoiNameAnalyzer());
        tmpAnalyzerMap.put("NAME_WORDGRAM_FRE", FrenchEntityAnalyzer.getInstance().getAnalyzer(useType).getPoiNameAnalyzer());
        tmpAnalyzerMap.put("NAME_WORDGRAM_ARA", ArabicEntityAnalyzer.getInstance().getAnalyzer(useType).getPoiNameAnalyzer());

        // This runs after the name entries, so if the helper writes one of the same keys, its
        // analyzer is the one kept.
        POIAnalyzerHelper.loadCommonPOIAnalyzer(tmpAnalyzerMap);

        // Lucene's wrapper analyzes any field name not in the map with this lowercase default.
        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(),
                tmpAnalyzerMap);


    }
}
