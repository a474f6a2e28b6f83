/*
 * Builds the field-to-analyzer map that the ANZ admin and street analyzers copy before adding
 * their own fields. It holds English admin analyzers for city, county and locality, and shared
 * CommonAnalyzer analyzers for the gram, geohash, display and exact fields. No other language
 * appears here, and each call returns a new HashMap.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

public class ANZCommonAnalyzer
{
    /**
     * Only the English lookup depends on useType. The CommonAnalyzer entries are the same for
     * every use type.
     */
    public static Map<String, Analyzer> createANZCommonAnalyzerMap(final AnalyzerUseType useType)
    {
        Map<String, Analyzer> tmpAnalyzerMap = new HashMap<>();

        // en
        Analyzer enAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_eng",  enAnalyzer);
        tmpAnalyzerMap.put("county_eng",  enAnalyzer);
        tmpAnalyzerMap.put("locality_eng",  enAnalyzer);

        // The gram fields include state, which has no English-suffixed entry.
        Analyzer gramAnalyzer = CommonAnalyzer.getStandardTokenizeAnalyzer();
        tmpAnalyzerMap.put("city_gram_exact",  gramAnalyzer);
        tmpAnalyzerMap.put("county_gram_exact",  gramAnalyzer);
        tmpAnalyzerMap.put("locality_gram_exact",  gramAnalyzer);
        tmpAnalyzerMap.put("state_gram_exact",  gramAnalyzer);

        tmpAnalyzerMap.put("admin_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());

        // The fullname, city_state, country and postalcode fields all share one lowercase
        // analyzer.
        Analyzer lowercaseAnalyzer = CommonAnalyzer.getLowerCaseAnalyzer();
        tmpAnalyzerMap.put("fullname", lowercaseAnalyzer);
        tmpAnalyzerMap.put("city_state", lowercaseAnalyzer);
        tmpAnalyzerMap.put("country", lowercaseAnalyzer);
        tmpAnalyzerMap.put("postalcode", lowercaseAnalyzer);


        // The exact fields use the general ICU normalising analyzer. The CN map uses a Chinese ICU
        // variant for the same keys.
        Analyzer icuNormalizeAnalyzer = CommonAnalyzer.getICUNormalizeAnalyzer();
        tmpAnalyzerMap.put("state_exact", icuNormalizeAnalyzer);
        tmpAnalyzerMap.put("city_exact", icuNormalizeAnalyzer);
        tmpAnalyzerMap.put("locality_exact", icuNormalizeAnalyzer);
        tmpAnalyzerMap.put("county_exact", icuNormalizeAnalyzer);

        // The caller receives the mutable map and copies it with putAll.
        return tmpAnalyzerMap;
    }
}
