/*
 * Adds the POI fields shared across regions to a caller's map, pairing each field name with an
 * analyzer from CommonAnalyzer. It keeps no state of its own and writes only into the map it is
 * given.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

/**
 * This helper maintains the common analyzer for POI index, can be used for different region/langs.
 */
public class POIAnalyzerHelper
{
    /**
     * The map must be non-null and mutable, or put fails. Entries already under these keys are
     * replaced, so callers add their language-specific keys under different names before calling.
     */
    public static void loadCommonPOIAnalyzer(Map<String, Analyzer> analyzerMap)
    {
        analyzerMap.put("NAME_TRIGRAM", CommonAnalyzer.getTriGramAnalyzer());
        analyzerMap.put("METAPHONE", CommonAnalyzer.getPhoneticAnalyzer());

        // All exact-name variants, including the popular and official popular names, share one
        // normalizing exact analyzer.
        analyzerMap.put("NAME_EXACT",
                CommonAnalyzer.getPOINameExactNormalizeAnalyzer());

        analyzerMap.put("POPULAR_NAME_EXACT",
                CommonAnalyzer.getPOINameExactNormalizeAnalyzer());

        analyzerMap.put("POPULAR_NAME_EXACT_OFFICIAL",
                CommonAnalyzer.getPOINameExactNormalizeAnalyzer());

        analyzerMap.put("NAME_WORDGRAM_EXACT",
                CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_MULTILANG",
                CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());

        analyzerMap.put("POPULAR_NAME_WORDGRAM_EXACT",
                CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());

        // Address-part fields share the admin word-gram normalizing analyzer.
        analyzerMap.put("STREET", CommonAnalyzer.getPOIAdminWordGramNormalizeAnalyzer());
        analyzerMap.put("CITY", CommonAnalyzer.getPOIAdminWordGramNormalizeAnalyzer());
        analyzerMap.put("STATE", CommonAnalyzer.getPOIAdminWordGramNormalizeAnalyzer());
        analyzerMap.put("BUILD_UP", CommonAnalyzer.getPOIAdminWordGramNormalizeAnalyzer());

        analyzerMap.put("BRANDTAG", CommonAnalyzer.getKeywordAnalyzer());
    }
}
