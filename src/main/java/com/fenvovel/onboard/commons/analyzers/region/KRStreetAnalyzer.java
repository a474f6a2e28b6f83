/*
 * Builds the per-field Lucene analyzer for Korean street data. The shared Korean common map is
 * copied in first. Street, cross-street, sub-locality and door-number fields are then bound to
 * English, Chinese or common analyzers. A PerFieldAnalyzerWrapper picks an analyzer by field name
 * and falls back to the lowercase default for names absent from the map.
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
    /**
     * Created eagerly when the class loads, so every getInstance call returns this same object.
     */
    private static KRStreetAnalyzer instance = new KRStreetAnalyzer();
    public static KRStreetAnalyzer getInstance(){
        return instance;
    }
    /**
     * The use type is passed only to the language entity analyzers, so the street analyzers vary
     * with it while the CommonAnalyzer ones do not.
     */
    @Override
    Analyzer createAnalyzer(AnalyzerUseType type) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();

        // Copied before the puts below, so any common entry sharing one of these field names is
        // replaced, since HashMap keeps the last value for a key.
        analyzerMap.putAll(KRCommonAnalyzer.createKRCommonAnalyzerMap(type));

        analyzerMap.put("street_eng", EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        analyzerMap.put("street_cht", ChineseEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        // The cross-street fields reuse the same English and Chinese street analyzers, so street
        // and xstreet text is tokenized alike.
        analyzerMap.put("xstreet_eng", EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        analyzerMap.put("xstreet_cht", ChineseEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        analyzerMap.put("street_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());
        analyzerMap.put("street_exact", CommonAnalyzer.getChineseStreetExactAnalyzer());
        analyzerMap.put("xstreet_exact", CommonAnalyzer.getChineseStreetExactAnalyzer());
        // The exact fields split by name: the unsuffixed ones get the Chinese exact analyzer and
        // the _eng ones the general street exact analyzer.
        analyzerMap.put("street_exact_eng", CommonAnalyzer.getStreetExactAnalyzer());
        analyzerMap.put("xstreet_exact_eng", CommonAnalyzer.getStreetExactAnalyzer());
        analyzerMap.put("street_gram_exact", CommonAnalyzer.getStandardTokenizeAnalyzer());
        analyzerMap.put("street_gram_exact_eng", CommonAnalyzer.getStandardTokenizeAnalyzer());
        analyzerMap.put("sub_locality_exact", EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        analyzerMap.put("sub_locality_eng", EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        analyzerMap.put("doornum", CommonAnalyzer.getWhiteSpaceAnalyzer());
        // Map lookup is exact and case-sensitive, so a field named "STREET_ENG" would miss and be
        // analyzed by the lowercase default.
        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
