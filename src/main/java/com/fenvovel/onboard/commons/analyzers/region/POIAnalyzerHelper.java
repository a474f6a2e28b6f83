/*
 * Puts the POI field analyzers that several regional POI analyzers share into a map the caller
 * supplies. Each region adds its own name-language entries around this call. Every entry is
 * written with put, so a key already present under one of these names is replaced, while keys
 * under other names are kept.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

public class POIAnalyzerHelper {

    /**
     * Mutates the given map in place and returns nothing. For any key set both here and by the
     * caller, whichever put runs last wins.
     */
    public static void loadCommonPOIAnalyzer(Map<String , Analyzer> analyzerMap){
        analyzerMap.put("NAME_TRIGRAM", CommonAnalyzer.getTriGramAnalyzer());
        analyzerMap.put("METAPHONE", CommonAnalyzer.getPhoneticAnalyzer());
        analyzerMap.put("NAME_EXACT", CommonAnalyzer.getPOINameExactNormalizeAnalyzer());
        analyzerMap.put("POPULAR_NAME_EXACT", CommonAnalyzer.getPOINameExactNormalizeAnalyzer());
        analyzerMap.put("POPULAR_NAME_EXACT_OFFICIAL", CommonAnalyzer.getPOINameExactNormalizeAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_EXACT", CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_MULTILANG", CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());
        analyzerMap.put("POPULAR_NAME_WORDGRAM_EXACT", CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());
        // The four administrative fields all use the normalizing admin word-gram analyzer.
        analyzerMap.put("STREET", CommonAnalyzer.getPOIAdminWordGramNormalizeAnalyzer());
        analyzerMap.put("CITY", CommonAnalyzer.getPOIAdminWordGramNormalizeAnalyzer());
        analyzerMap.put("STATE", CommonAnalyzer.getPOIAdminWordGramNormalizeAnalyzer());
        analyzerMap.put("BUILD_UP", CommonAnalyzer.getPOIAdminWordGramNormalizeAnalyzer());
        analyzerMap.put("BRANDTAG", CommonAnalyzer.getKeywordAnalyzer());
        // Country and airport codes go through the upper-case analyzer instead of the lowercase
        // default that the shown callers wrap around this map.
        analyzerMap.put("COUNTRY", CommonAnalyzer.getUpperCaseAnalyzer());
        analyzerMap.put("AIRPORT_CODE", CommonAnalyzer.getUpperCaseAnalyzer());
    }
}
