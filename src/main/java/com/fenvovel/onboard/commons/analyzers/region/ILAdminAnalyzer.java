/*
 * Builds, for one use type, the field-keyed analyzer set for IL administrative areas. It copies
 * the twenty-five entries from ILCommonAnalyzer and then adds a body field for city, county and
 * locality in each of English, French, Arabic and Russian, which gives twelve more keys. The map
 * is then wrapped with a lowercase analyzer. One instance is created at class initialisation and
 * returned by getInstance, and each createAnalyzer call builds a new map.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.ArabicEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.FrenchEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.RussianEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

public class ILAdminAnalyzer extends ComponentQueryIndexAnalyzer
{
    public static ILAdminAnalyzer getInstance()
    {
        return instance;
    }


    private static ILAdminAnalyzer instance = new ILAdminAnalyzer();

    /**
     * Get an IL admin query/indexer analyzer for the specified type
     *
     * @param analyzeType The type of query or indexer
     * @return The IL admin query/indexer analyzer for the specified type
     */
    @Override Analyzer createAnalyzer(final AnalyzerUseType analyzeType)
    {
        // A new map per call, so adding body keys leaves the map that ILCommonAnalyzer returned
        // untouched.
        Map<String, Analyzer> analyzerMap = new HashMap<>();

        // None of the body keys added below exists in the common map, so nothing is overwritten.
        // The copy supplies plain admin analyzers under keys such as city_eng, while the body keys
        // get each language's admin body analyzer.
        analyzerMap.putAll(ILCommonAnalyzer.createILCommonAnalyzerMap(analyzeType));

        // Common setting for English
        Analyzer engAdminBodyAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getAdminBodyAnalyzer();
        // One English body analyzer is fetched once and shared by three fields. The same pattern
        // repeats for each language, and state gets no body key.
        analyzerMap.put("city_body_eng", engAdminBodyAnalyzer);
        analyzerMap.put("county_body_eng", engAdminBodyAnalyzer);
        analyzerMap.put("locality_body_eng", engAdminBodyAnalyzer);

        // Common setting for French
        Analyzer freAdminBodyAnalyzer = FrenchEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_fre", freAdminBodyAnalyzer);
        analyzerMap.put("county_body_fre", freAdminBodyAnalyzer);
        analyzerMap.put("locality_body_fre", freAdminBodyAnalyzer);

        // Common setting for Arabic
        Analyzer araAdminBodyAnalyzer = ArabicEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_ara", araAdminBodyAnalyzer);
        analyzerMap.put("county_body_ara", araAdminBodyAnalyzer);
        analyzerMap.put("locality_body_ara", araAdminBodyAnalyzer);

        // Common setting for Russian
        Analyzer rusAdminBodyAnalyzer = RussianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_rus", rusAdminBodyAnalyzer);
        analyzerMap.put("county_body_rus", rusAdminBodyAnalyzer);
        analyzerMap.put("locality_body_rus", rusAdminBodyAnalyzer);

        // The lowercase analyzer goes to the wrapper together with the finished map of
        // thirty-seven keys.
        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
