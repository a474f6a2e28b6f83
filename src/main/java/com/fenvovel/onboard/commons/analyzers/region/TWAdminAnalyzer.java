/*
 * Builds, for a given analyzer use type, a per-field analyzer for admin documents. It starts from
 * the map that TWCommonAnalyzer also supplies to TWStreetAnalyzer, then adds English and Chinese
 * body analyzers for the city and locality body fields. None of these keys collide with the common
 * ones, so every common entry is kept.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;

public class TWAdminAnalyzer extends ComponentQueryIndexAnalyzer {

    private static TWAdminAnalyzer instance = new TWAdminAnalyzer();

    public static TWAdminAnalyzer getInstance() {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType analyzerUseType) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();

        analyzerMap.putAll(TWCommonAnalyzer.createTWCommonAnalyzerMap(analyzerUseType));

        // One body analyzer per language is fetched once and shared by its city and locality body
        // fields.
        Analyzer enBodyAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_eng", enBodyAnalyzer);
        analyzerMap.put("locality_body_eng", enBodyAnalyzer);

        Analyzer zhBodyAnalyzer = ChineseEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_cht", zhBodyAnalyzer);
        analyzerMap.put("locality_body_cht", zhBodyAnalyzer);

        // PerFieldAnalyzerWrapper picks the analyzer by exact field name; a field with no key
        // here, such as a misspelled one, is handled by the lowercasing default.
        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }

}
