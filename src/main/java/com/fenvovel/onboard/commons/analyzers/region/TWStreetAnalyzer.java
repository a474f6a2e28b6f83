/*
 * Builds, for a given analyzer use type, a per-field analyzer for street documents. The map from
 * TWCommonAnalyzer supplies the admin-name fields. English and Chinese street and cross-street
 * fields are added, along with exact and gram fields in a plain and an _eng variant, a geohash
 * field and a door-number field. None of the added keys collide with the common ones, so every
 * common entry is kept. One instance is created at class load and handed out by getInstance.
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

public class TWStreetAnalyzer extends ComponentQueryIndexAnalyzer {

    private static TWStreetAnalyzer instance = new TWStreetAnalyzer();

    public static TWStreetAnalyzer getInstance() {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType analyzerUseType) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();

        analyzerMap.putAll(TWCommonAnalyzer.createTWCommonAnalyzerMap(analyzerUseType));

        analyzerMap.put("street_eng", EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("street_cht", ChineseEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());

        // Cross-street fields get the street analyzer of the same language, each fetched by a
        // separate getAnalyzer call with the same use type.
        analyzerMap.put("xstreet_eng", EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("xstreet_cht", ChineseEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());

        analyzerMap.put("street_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());

        analyzerMap.put("street_exact", CommonAnalyzer.getStreetExactAnalyzer());
        analyzerMap.put("xstreet_exact", CommonAnalyzer.getStreetExactAnalyzer());

        // The _eng exact and gram variants use the same factories as their plain counterparts.
        analyzerMap.put("street_exact_eng", CommonAnalyzer.getStreetExactAnalyzer());
        analyzerMap.put("xstreet_exact_eng", CommonAnalyzer.getStreetExactAnalyzer());

        analyzerMap.put("street_gram_exact", CommonAnalyzer.getStandardTokenizeAnalyzer());
        analyzerMap.put("street_gram_exact_eng", CommonAnalyzer.getStandardTokenizeAnalyzer());

        analyzerMap.put("doornum", CommonAnalyzer.getWhiteSpaceAnalyzer());

        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }

}
