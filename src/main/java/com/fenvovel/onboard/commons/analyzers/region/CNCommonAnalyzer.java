/*
 * Builds the field-to-analyzer map that CNAdminAnalyzer copies before adding body fields. The
 * English and Chinese admin analyzers are each looked up once for the use type and shared across
 * the city, county and locality fields. The gram, geohash, display and exact fields get
 * CommonAnalyzer analyzers, and each call returns a fresh mutable HashMap.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

public class CNCommonAnalyzer
{
    public static Map<String, Analyzer> createCNCommonAnalyzerMap(final AnalyzerUseType useType)
    {
        Map<String, Analyzer> tmpAnalyzerMap = new HashMap<>();

        // en
        Analyzer enAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_eng",  enAnalyzer);
        tmpAnalyzerMap.put("county_eng",  enAnalyzer);
        tmpAnalyzerMap.put("locality_eng",  enAnalyzer);

        // chi
        Analyzer chineseAnalyzer = ChineseEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_chi",  chineseAnalyzer);
        tmpAnalyzerMap.put("county_chi",  chineseAnalyzer);
        tmpAnalyzerMap.put("locality_chi",  chineseAnalyzer);

        // State is among the gram fields even though no language block maps a state field.
        Analyzer gramAnalyzer = CommonAnalyzer.getStandardTokenizeAnalyzer();
        tmpAnalyzerMap.put("city_gram_exact",  gramAnalyzer);
        tmpAnalyzerMap.put("county_gram_exact",  gramAnalyzer);
        tmpAnalyzerMap.put("locality_gram_exact",  gramAnalyzer);
        tmpAnalyzerMap.put("state_gram_exact",  gramAnalyzer);

        tmpAnalyzerMap.put("admin_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());

        // The display-style fields share one lowercase analyzer, as in the AF and ANZ maps.
        Analyzer lowercaseAnalyzer = CommonAnalyzer.getLowerCaseAnalyzer();
        tmpAnalyzerMap.put("fullname", lowercaseAnalyzer);
        tmpAnalyzerMap.put("city_state", lowercaseAnalyzer);
        tmpAnalyzerMap.put("country", lowercaseAnalyzer);
        tmpAnalyzerMap.put("postalcode", lowercaseAnalyzer);

        // The exact fields use the Chinese ICU normalising analyzer.
        // getChineseIcuNormalizeAnalyzer is called once per key, while the AF and ANZ maps fetch
        // their normaliser once and reuse it.
        tmpAnalyzerMap.put("state_exact", CommonAnalyzer.getChineseIcuNormalizeAnalyzer());
        tmpAnalyzerMap.put("city_exact", CommonAnalyzer.getChineseIcuNormalizeAnalyzer());
        tmpAnalyzerMap.put("locality_exact", CommonAnalyzer.getChineseIcuNormalizeAnalyzer());
        tmpAnalyzerMap.put("county_exact", CommonAnalyzer.getChineseIcuNormalizeAnalyzer());

        // The caller gets the mutable map and may extend it.
        return tmpAnalyzerMap;
    }
}
