/*
 * Builds the per-field analyzer for AF POI data. English, French and Arabic name word-gram fields
 * get each language's POI-name analyzer for the use type. The shared POI entries from
 * POIAnalyzerHelper are then added, and the map is wrapped with a lowercase default.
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

public class AFPoiAnalyzer extends ComponentQueryIndexAnalyzer {

    /**
     * Created once at class load; getInstance always returns it.
     */
    private static AFPoiAnalyzer instance = new AFPoiAnalyzer();

    public static AFPoiAnalyzer getInstance() {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType type) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();
        analyzerMap.put("NAME_WORDGRAM_ENG", EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_FRE", FrenchEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_ARA", ArabicEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());
        // Runs after the language puts; none of its keys match the NAME_WORDGRAM_ language keys,
        // so nothing set above is replaced.
        POIAnalyzerHelper.loadCommonPOIAnalyzer(analyzerMap);
        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
