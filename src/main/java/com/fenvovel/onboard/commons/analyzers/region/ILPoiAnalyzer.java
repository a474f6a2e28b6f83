/*
 * Builds, for one use type, a Lucene analyzer that chooses a text analysis chain by index field
 * name for points of interest. English, French, Arabic and Russian name wordgram fields each get
 * that language's POI name analyzer, and a shared helper adds the common POI fields to the same
 * map. Any field not in the map falls back to the lowercase analyzer.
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
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;

public class ILPoiAnalyzer extends ComponentQueryIndexAnalyzer {
    /**
     * Created once when the class initializes, so every getInstance call returns this same object
     * without locking.
     */
    private static ILPoiAnalyzer instance = new ILPoiAnalyzer();

    public static ILPoiAnalyzer getInstance(){
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType analyzerUseType) {
        // Keys must match field names exactly, case included: a field named name_wordgram_eng
        // finds no entry and goes to the lowercase default.
        Map<String, Analyzer> analyzerMap = new HashMap<>();
        analyzerMap.put("NAME_WORDGRAM_ENG", EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_FRE", FrenchEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_ARA", ArabicEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_RUS", RussianEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getPoiNameAnalyzer());

        // The helper fills this same map in place before it is wrapped, so its entries join the
        // per-field lookup alongside the four language entries.
        POIAnalyzerHelper.loadCommonPOIAnalyzer(analyzerMap);

        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
