/*
 * Builds the per-field analyzer for Korean POI data. It does not call POIAnalyzerHelper but lists
 * most of the same entries itself, swapping in Korean city and state analyzers for the
 * administrative fields. English and Korean name fields take the per-type POI-name analyzers. The
 * map is wrapped in Lucene's PerFieldAnalyzerWrapper with a lowercase default.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.KoreanCityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.KoreanStateAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.KoreanEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;

public class KRPoiAnalyzer extends ComponentQueryIndexAnalyzer {

    /**
     * Created eagerly at class load; every getInstance call returns this object.
     */
    private static KRPoiAnalyzer instance = new KRPoiAnalyzer();

    public static KRPoiAnalyzer getInstance() {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType type) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();
        analyzerMap.put("NAME_WORDGRAM_ENG", EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_KOR", KoreanEntityAnalyzer.getInstance().getAnalyzer(type).getPoiNameAnalyzer());

        // These follow POIAnalyzerHelper's entries except for CITY, STATE and BUILD_UP, an extra
        // COUNTY, and no BRANDTAG or COUNTRY. Those two fields therefore get lowercase analysis
        // here rather than keyword or upper-case analysis.
        analyzerMap.put("NAME_TRIGRAM", CommonAnalyzer.getTriGramAnalyzer());
        analyzerMap.put("METAPHONE", CommonAnalyzer.getPhoneticAnalyzer());
        analyzerMap.put("NAME_EXACT", CommonAnalyzer.getPOINameExactNormalizeAnalyzer());
        analyzerMap.put("POPULAR_NAME_EXACT", CommonAnalyzer.getPOINameExactNormalizeAnalyzer());
        analyzerMap.put("POPULAR_NAME_EXACT_OFFICIAL", CommonAnalyzer.getPOINameExactNormalizeAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_EXACT", CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_MULTILANG", CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());
        analyzerMap.put("POPULAR_NAME_WORDGRAM_EXACT", CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());
        analyzerMap.put("STREET", CommonAnalyzer.getPOIAdminWordGramNormalizeAnalyzer());
        // A new Korean analyzer object is built for each of these fields on every createAnalyzer
        // call, and COUNTY and BUILD_UP also use the city analyzer.
        analyzerMap.put("CITY", new KoreanCityAnalyzer());
        analyzerMap.put("STATE", new KoreanStateAnalyzer());
        analyzerMap.put("COUNTY", new KoreanCityAnalyzer());
        analyzerMap.put("BUILD_UP", new KoreanCityAnalyzer());
        analyzerMap.put("AIRPORT_CODE", CommonAnalyzer.getUpperCaseAnalyzer());
        // Any field name not keyed above, such as "COUNTRY", is analyzed by the lowercase default.
        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
