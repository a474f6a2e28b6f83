/*
 * Builds, for one use type, the per-field analyzer for street records. It starts from the shared
 * KR admin map, then adds English and Chinese street analyzers for the street and cross-street
 * fields. It also adds separate exact and gram fields for Chinese and English, plus geohash and
 * door number fields, and lowercases any other field.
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

public class KRStreetAnalyzer extends ComponentQueryIndexAnalyzer {
    private static KRStreetAnalyzer instance = new KRStreetAnalyzer();

    public static KRStreetAnalyzer getInstance(){
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType analyzerUseType) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();
        // Copied first so that a street entry put below replaces any common entry under the same
        // key.
        analyzerMap.putAll(KRCommonAnalyzer.createKRCommonAnalyzerMap(analyzerUseType));

        analyzerMap.put("street_eng",
                EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("street_cht",
                ChineseEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());

        analyzerMap.put("xstreet_eng",
                EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("xstreet_cht",
                ChineseEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());

        analyzerMap.put("street_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());

        // The unsuffixed exact fields use the Chinese street exact analyzer, while the _eng
        // variants below use the generic street exact analyzer, so exact matching depends on which
        // field a value is stored in.
        analyzerMap.put("street_exact", CommonAnalyzer.getChineseStreetExactAnalyzer());
        analyzerMap.put("xstreet_exact", CommonAnalyzer.getChineseStreetExactAnalyzer());

        analyzerMap.put("street_exact_eng", CommonAnalyzer.getStreetExactAnalyzer());
        analyzerMap.put("xstreet_exact_eng", CommonAnalyzer.getStreetExactAnalyzer());

        // Both gram fields share the standard tokenizing analyzer; the _eng suffix changes only
        // the field name.
        analyzerMap.put("street_gram_exact", CommonAnalyzer.getStandardTokenizeAnalyzer());
        analyzerMap.put("street_gram_exact_eng", CommonAnalyzer.getStandardTokenizeAnalyzer());

        analyzerMap.put("doornum", CommonAnalyzer.getWhiteSpaceAnalyzer());

        // Uses the plain PerFieldAnalyzerWrapper, not the ExtendPerFieldAnalyzerWrapper used by
        // the IL street analyzer.
        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
