/*
 * Assembles, for one use type, the per-field analyzer for street records. It starts from the
 * shared map built by ILCommonAnalyzer, then adds each language's street analyzer for the street
 * and cross-street fields in English, French, Arabic and Russian. It also adds exact, gram,
 * geohash and door number fields, and wraps the map with a lowercase default for every other
 * field.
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

public class ILStreetAnalyzer extends ComponentQueryIndexAnalyzer {
    /**
     * Built once at class initialization; getInstance always hands back this object.
     */
    private static  ILStreetAnalyzer instance = new ILStreetAnalyzer();

    public static ILStreetAnalyzer getInstance(){
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType analyzerUseType) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();
        // Copied in first so that the puts below win for any key both define, since a later
        // HashMap put replaces the earlier value; moving this after them would let the common
        // entries overwrite street ones.
        analyzerMap.putAll(ILCommonAnalyzer.createILCommonAnalyzerMap(analyzerUseType));
        analyzerMap.put("street_eng",
                EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("street_fre",
                FrenchEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("street_ara",
                ArabicEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("street_rus",
                RussianEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());

        // Cross-street fields reuse each language's street analyzer, so street_eng and xstreet_eng
        // are analyzed the same way, and likewise for the other three languages.
        analyzerMap.put("xstreet_eng",
                EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("xstreet_fre",
                FrenchEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("xstreet_ara",
                ArabicEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("xstreet_rus",
                RussianEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());

        analyzerMap.put("street_gram_exact", CommonAnalyzer.getStandardTokenizeAnalyzer());
        // Geohash and door number fields share the whitespace analyzer from CommonAnalyzer.
        analyzerMap.put("street_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());
        analyzerMap.put("doornum", CommonAnalyzer.getWhiteSpaceAnalyzer());
        analyzerMap.put("street_exact", CommonAnalyzer.getStreetExactAnalyzer());
        analyzerMap.put("xstreet_exact", CommonAnalyzer.getStreetExactAnalyzer());

        // This file uses ExtendPerFieldAnalyzerWrapper, unlike the POI analyzers, though it passes
        // the same lowercase default and the same field map.
        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }

}
