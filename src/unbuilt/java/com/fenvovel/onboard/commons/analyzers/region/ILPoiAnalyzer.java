/*
 * Builds the per-field analyzer for IL POI data. Name word-gram fields in English, French, Arabic
 * and Russian get each language's POI-name analyzer for the given use type. The shared POI entries
 * are then added through POIAnalyzerHelper, and the result is wrapped with a lowercase default
 * analyzer.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.ArabicEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.FrenchEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.RussianEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

public class ILPoiAnalyzer extends ComponentQueryIndexAnalyzer {

    /**
     * Single instance created when the class loads and returned by getInstance.
     */
    private static ILPoiAnalyzer instance = new ILPoiAnalyzer();

    public static ILPoiAnalyzer getInstance() {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType type) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();
        analyzerMap.put("NAME_WORDGRAM_ENG", EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_FRE", FrenchEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_ARA", ArabicEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());
        // Russian is the one language here beyond the English, French and Arabic set the AF and
        // MEA POI analyzers use.
        analyzerMap.put("NAME_WORDGRAM_RUS", RussianEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());
        // Its keys differ from the four language keys above, so adding the shared entries last
        // overwrites none of them.
        POIAnalyzerHelper.loadCommonPOIAnalyzer(analyzerMap);
        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
