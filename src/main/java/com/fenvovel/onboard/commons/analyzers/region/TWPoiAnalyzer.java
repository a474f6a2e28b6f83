/*
 * Builds, for a given analyzer use type, a per-field analyzer for point-of-interest documents
 * whose field names are upper case. Only the two word-gram name fields depend on the use type. The
 * trigram, phonetic, exact, word-gram normalizing, address and airport-code fields come from
 * CommonAnalyzer and are the same for every type. Unlike the admin and street builders, it does
 * not start from the shared common map.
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

public class TWPoiAnalyzer extends ComponentQueryIndexAnalyzer {

    private static TWPoiAnalyzer instance = new TWPoiAnalyzer();

    public static TWPoiAnalyzer getInstance() {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType analyzerUseType) {
        // Keys are matched case-sensitively, so a lower-case field name such as name_exact would
        // not find NAME_EXACT and would fall to the lowercasing default.
        Map<String, Analyzer> analyzerMap = new HashMap<>();

        analyzerMap.put("NAME_WORDGRAM_ENG", EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_CHT", ChineseEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getPoiNameAnalyzer());

        analyzerMap.put("NAME_TRIGRAM", CommonAnalyzer.getTriGramAnalyzer());
        analyzerMap.put("METAPHONE", CommonAnalyzer.getPhoneticAnalyzer());

        // The official and plain popular-name exact fields use the same normalizing factory as
        // NAME_EXACT, so exact lookups on any of them are normalized alike.
        analyzerMap.put("NAME_EXACT", CommonAnalyzer.getPOINameExactNormalizeAnalyzer());
        analyzerMap.put("POPULAR_NAME_EXACT", CommonAnalyzer.getPOINameExactNormalizeAnalyzer());
        analyzerMap.put("POPULAR_NAME_EXACT_OFFICIAL", CommonAnalyzer.getPOINameExactNormalizeAnalyzer());

        analyzerMap.put("NAME_WORDGRAM_EXACT", CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_MULTILANG", CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());
        analyzerMap.put("POPULAR_NAME_WORDGRAM_EXACT", CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());

        analyzerMap.put("STREET", CommonAnalyzer.getChinesePoiStreetAnalyzer());
        // CITY, STATE, COUNTY and BUILD_UP all take the city analyzer, so changing that factory
        // changes all four fields.
        analyzerMap.put("CITY", CommonAnalyzer.getChinesePoiCityAnalyzer());
        analyzerMap.put("STATE", CommonAnalyzer.getChinesePoiCityAnalyzer());
        analyzerMap.put("COUNTY", CommonAnalyzer.getChinesePoiCityAnalyzer());
        analyzerMap.put("BUILD_UP", CommonAnalyzer.getChinesePoiCityAnalyzer());

        analyzerMap.put("AIRPORT_CODE", CommonAnalyzer.getKeywordAnalyzer());

        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }

}
