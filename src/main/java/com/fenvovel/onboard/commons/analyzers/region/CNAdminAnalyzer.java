/*
 * Builds the per-field analyzer for CN admin records from the shared CN map plus English and
 * Chinese body analyzers for city and locality. The result is wrapped in Lucene's
 * PerFieldAnalyzerWrapper with a lowercase default. The single instance is created eagerly and
 * returned by getInstance.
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

public class CNAdminAnalyzer extends ComponentQueryIndexAnalyzer
{

    private static CNAdminAnalyzer instance = new CNAdminAnalyzer();

    public static CNAdminAnalyzer getInstance()
    {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType useType)
    {
        Map<String, Analyzer> tmpAnalyzerMap = new HashMap<>();
        // The common entries are copied first. The body keys added below are new, so the common
        // entries stay as they were.
        tmpAnalyzerMap.putAll( CNCommonAnalyzer.createCNCommonAnalyzerMap(useType) );

        Analyzer enAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminBodyAnalyzer();

        tmpAnalyzerMap.put("city_body_eng",  enAnalyzer);
        tmpAnalyzerMap.put("locality_body_eng",  enAnalyzer);

        // Chinese body fields get the Chinese admin body analyzer for the same use type as the
        // English ones.
        Analyzer chineseAnalyzer = ChineseEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminBodyAnalyzer();

        tmpAnalyzerMap.put("city_body_chi",  chineseAnalyzer);
        tmpAnalyzerMap.put("locality_body_chi",  chineseAnalyzer);

        // Lucene's wrapper analyzes any field missing from the map with this lowercase analyzer,
        // including county body fields, which have no entry here.
        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(),
                tmpAnalyzerMap);
    }
}
