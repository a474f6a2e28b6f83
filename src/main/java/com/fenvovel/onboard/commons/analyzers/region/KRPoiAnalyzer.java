/*
 * For one use type, builds the per-field analyzer for points of interest. Unlike the IL and MEA
 * POI analyzers, it sets every entry itself instead of calling POIAnalyzerHelper. It covers
 * English and Chinese name wordgrams, trigram and phonetic name fields, exact and wordgram
 * normalized name fields, and Chinese street and admin-area fields, and it lowercases any other
 * field.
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

public class KRPoiAnalyzer extends ComponentQueryIndexAnalyzer{
    private static KRPoiAnalyzer instance = new KRPoiAnalyzer();

    public static KRPoiAnalyzer getInstance(){
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType analyzerUseType) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();

        // Only English and Chinese name fields get language analyzers; the multi-language wordgram
        // field below uses the normalizing wordgram analyzer instead.
        analyzerMap.put("NAME_WORDGRAM_ENG", EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_CHT", ChineseEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_TRIGRAM", CommonAnalyzer.getTriGramAnalyzer());
        analyzerMap.put("METAPHONE", CommonAnalyzer.getPhoneticAnalyzer());

        // Three exact-name fields, including the official popular name, all use the POI name exact
        // normalizing analyzer.
        analyzerMap.put("NAME_EXACT", CommonAnalyzer.getPOINameExactNormalizeAnalyzer());
        analyzerMap.put("POPULAR_NAME_EXACT", CommonAnalyzer.getPOINameExactNormalizeAnalyzer());
        analyzerMap.put("POPULAR_NAME_EXACT_OFFICIAL", CommonAnalyzer.getPOINameExactNormalizeAnalyzer());

        // Exact, multi-language and popular wordgram fields all go through the same wordgram
        // normalizing analyzer.
        analyzerMap.put("NAME_WORDGRAM_EXACT", CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_MULTILANG", CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());

        analyzerMap.put("POPULAR_NAME_WORDGRAM_EXACT", CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());

        // STREET uses the Chinese POI street analyzer, while CITY, STATE, COUNTY and BUILD_UP all
        // use the Chinese POI city analyzer.
        analyzerMap.put("STREET", CommonAnalyzer.getChinesePoiStreetAnalyzer());

        analyzerMap.put("CITY", CommonAnalyzer.getChinesePoiCityAnalyzer());
        analyzerMap.put("STATE", CommonAnalyzer.getChinesePoiCityAnalyzer());
        analyzerMap.put("COUNTY", CommonAnalyzer.getChinesePoiCityAnalyzer());
        analyzerMap.put("BUILD_UP", CommonAnalyzer.getChinesePoiCityAnalyzer());
        // Keys here are upper case, unlike the street and admin maps, and must match the indexed
        // field names exactly or the lowercase default applies.
        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
