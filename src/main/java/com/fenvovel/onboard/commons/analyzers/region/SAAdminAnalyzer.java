/*
 * Builds the per-field analyzer for SA administrative-area data. The SA common map is copied in,
 * then city, county and locality body fields are keyed by a language suffix to English, Portuguese
 * or Spanish admin-body analyzers. The map is wrapped with a lowercase default, and getInstance
 * hands out one eagerly created instance.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.PortugueseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.SpanishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

public class SAAdminAnalyzer extends ComponentQueryIndexAnalyzer {

    /**
     * Built when the class loads and shared by every caller of getInstance.
     */
    private static SAAdminAnalyzer instance = new SAAdminAnalyzer();

    public static SAAdminAnalyzer getInstance() {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType type) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();

        // Copied first so the language-specific puts below override any entry with the same field
        // name.
        analyzerMap.putAll(SACommonAnalyzer.createSACommonAnalyzerMap(type));
        // Fetched once per language and shared by that language's fields, so each entity analyzer
        // is asked once per createAnalyzer call.
        Analyzer enCount = EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_eng", enCount);
        analyzerMap.put("county_body_eng", enCount);
        analyzerMap.put("locality_body_eng", enCount);


        // Portuguese alone adds a neighbourhood body field; there is no English or Spanish
        // neighbourhood entry in this map.
        Analyzer porCount = PortugueseEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_por", porCount);
        analyzerMap.put("county_body_por", porCount);
        analyzerMap.put("locality_body_por", porCount);
        analyzerMap.put("neighbourhood_body_por", porCount);

        Analyzer spaCount = SpanishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_spa", spaCount);
        analyzerMap.put("county_body_spa", spaCount);
        analyzerMap.put("locality_body_spa", spaCount);

        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
