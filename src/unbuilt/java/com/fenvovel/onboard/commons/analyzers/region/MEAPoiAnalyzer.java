/*
 * Builds the per-field analyzer for MEA POI data. English, French and Arabic name word-gram fields
 * get each language's POI-name analyzer for the use type. The common POI entries come from
 * POIAnalyzerHelper, and the map is wrapped with a lowercase default analyzer.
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

public class MEAPoiAnalyzer extends ComponentQueryIndexAnalyzer {

    /**
     * Shared instance, built when the class loads.
     */
    private static MEAPoiAnalyzer instance = new MEAPoiAnalyzer();

    public static MEAPoiAnalyzer getInstance() {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType type) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();
        analyzerMap.put("NAME_WORDGRAM_ENG", EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_FRE", FrenchEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_ARA", ArabicEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());
        // Added after the language entries; no shared key collides with a NAME_WORDGRAM_ language
        // key, so all seven language and common sets stay intact.
        POIAnalyzerHelper.loadCommonPOIAnalyzer(analyzerMap);
        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
