/*
 * Supplies the field-to-analyzer entries that the KR admin and street analyzers both start from.
 * Each call builds a fresh HashMap, so a caller can add or replace keys without affecting other
 * callers. Entries cover English and Chinese admin names, standard-tokenized gram fields, a
 * geohash field, four fields sharing one lowercase analyzer, and four exact fields using the
 * Chinese ICU normalizing analyzer.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

/**
 * Holds no state; its only member is the static factory method.
 */
public class KRCommonAnalyzer {
    public static Map<String, Analyzer> createKRCommonAnalyzerMap(AnalyzerUseType analyzerUseType){
        Map<String, Analyzer> analyzerMap = new HashMap<>();

        // Fetched once and stored under city, county and locality; no state_eng or state_cht key
        // is added, so such a field would take the caller's default analyzer.
        Analyzer enAdnminAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getAdminAnalyzer();
        analyzerMap.put("city_eng", enAdnminAnalyzer);
        analyzerMap.put("county_eng", enAdnminAnalyzer);
        analyzerMap.put("locality_eng", enAdnminAnalyzer);

        Analyzer chtAdminAnalyzer = ChineseEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getAdminAnalyzer();
        analyzerMap.put("city_cht", chtAdminAnalyzer);
        analyzerMap.put("county_cht", chtAdminAnalyzer);
        analyzerMap.put("locality_cht", chtAdminAnalyzer);

        // State is covered only here and among the exact fields below, alongside city, county and
        // locality.
        Analyzer standTokenizeAnalyzer = CommonAnalyzer.getStandardTokenizeAnalyzer();
        analyzerMap.put("city_gram_exact", standTokenizeAnalyzer);
        analyzerMap.put("county_gram_exact", standTokenizeAnalyzer);
        analyzerMap.put("locality_gram_exact", standTokenizeAnalyzer);
        analyzerMap.put("state_gram_exact", standTokenizeAnalyzer);

        analyzerMap.put("admin_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());

        Analyzer lowerCaseAnalyzer = CommonAnalyzer.getLowerCaseAnalyzer();
        analyzerMap.put("fullname", lowerCaseAnalyzer);
        analyzerMap.put("city_state", lowerCaseAnalyzer);
        analyzerMap.put("country", lowerCaseAnalyzer);
        analyzerMap.put("postalcode", lowerCaseAnalyzer);

        // Each exact field calls the getter separately; whether they receive one shared object
        // depends on CommonAnalyzer.
        analyzerMap.put("state_exact", CommonAnalyzer.getChineseIcuNormalizeAnalyzer());
        analyzerMap.put("city_exact", CommonAnalyzer.getChineseIcuNormalizeAnalyzer());
        analyzerMap.put("locality_exact", CommonAnalyzer.getChineseIcuNormalizeAnalyzer());
        analyzerMap.put("county_exact", CommonAnalyzer.getChineseIcuNormalizeAnalyzer());

        return analyzerMap;
    }

}
