/*
 * Produces the field-to-analyzer map shared by TWAdminAnalyzer and TWStreetAnalyzer, which copy it
 * into their own map before adding their own fields. Each call builds a new HashMap, so a caller
 * can add to it without affecting other callers. Admin names get per-language analyzers, while
 * gram, geohash, lowercase and normalizing exact fields each get a common analyzer.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

public class TWCommonAnalyzer {

    public static Map<String, Analyzer> createTWCommonAnalyzerMap(AnalyzerUseType analyzerUseType) {
        Map<String, Analyzer> analyzerMap = new HashMap<>();

        // Fetched once and shared by the English city, county and locality fields, so all three
        // use the same object; the Chinese, standard and lowercase analyzers below are reused the
        // same way.
        Analyzer enAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getAdminAnalyzer();
        analyzerMap.put("city_eng", enAnalyzer);
        analyzerMap.put("county_eng", enAnalyzer);
        analyzerMap.put("locality_eng", enAnalyzer);

        Analyzer zhAnalyzer = ChineseEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getAdminAnalyzer();

        analyzerMap.put("city_cht", zhAnalyzer);
        analyzerMap.put("county_cht", zhAnalyzer);
        analyzerMap.put("locality_cht", zhAnalyzer);

        Analyzer standardAnalyzer = CommonAnalyzer.getStandardTokenizeAnalyzer();
        analyzerMap.put("city_gram_exact", standardAnalyzer);
        analyzerMap.put("county_gram_exact", standardAnalyzer);
        analyzerMap.put("locality_gram_exact", standardAnalyzer);
        analyzerMap.put("state_gram_exact", standardAnalyzer);

        analyzerMap.put("admin_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());

        Analyzer lowercaseAnalyzer = CommonAnalyzer.getLowerCaseAnalyzer();
        analyzerMap.put("fullname", lowercaseAnalyzer);
        analyzerMap.put("city_state", lowercaseAnalyzer);
        analyzerMap.put("country", lowercaseAnalyzer);
        analyzerMap.put("postalcode", lowercaseAnalyzer);

        // The exact-match fields use a normalizing analyzer instead of the lowercase one, with the
        // factory called separately for each of the four fields.
        analyzerMap.put("state_exact", CommonAnalyzer.getTaiwnIcuNormalizeAnalyzer());
        analyzerMap.put("city_exact", CommonAnalyzer.getTaiwnIcuNormalizeAnalyzer());
        analyzerMap.put("locality_exact", CommonAnalyzer.getTaiwnIcuNormalizeAnalyzer());
        analyzerMap.put("county_exact", CommonAnalyzer.getTaiwnIcuNormalizeAnalyzer());

        return analyzerMap;
    }

}
