/*
 * For one use type, builds the per-field POI analyzer with the same layout as the IL one, but for
 * three languages: English, French and Arabic. A name field for another language, such as
 * NAME_WORDGRAM_RUS, has no entry and is only lowercased.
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

public class MEAPoiAnalyzer extends ComponentQueryIndexAnalyzer {
    /**
     * Created once at class initialization and returned by every getInstance call.
     */
    private static MEAPoiAnalyzer instance = new MEAPoiAnalyzer();

    public static MEAPoiAnalyzer getInstance(){
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType analyzerUseType) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();

        analyzerMap.put("NAME_WORDGRAM_ENG", EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_FRE", FrenchEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_ARA", ArabicEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getPoiNameAnalyzer());

        // The helper fills this map in place, so it has to run before the map is wrapped.
        POIAnalyzerHelper.loadCommonPOIAnalyzer(analyzerMap);

        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
