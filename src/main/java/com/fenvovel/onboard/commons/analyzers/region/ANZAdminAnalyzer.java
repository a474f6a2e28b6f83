/*
 * Builds the per-field analyzer for ANZ admin records from the shared ANZ map plus English body
 * fields for city, county and locality, wrapped with a lowercase default. English is the only
 * language mapped, and a single instance is created at class load.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

public class ANZAdminAnalyzer extends ComponentQueryIndexAnalyzer
{

    private static ANZAdminAnalyzer instance = new ANZAdminAnalyzer();

    public static ANZAdminAnalyzer getInstance()
    {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType useType)
    {
        Map<String, Analyzer> tmpAnalyzerMap = new HashMap<>();
        // The common entries are copied first. The body_ keys below are new, so none of them
        // overwrites a common entry.
        tmpAnalyzerMap.putAll( ANZCommonAnalyzer.createANZCommonAnalyzerMap(useType) );

        // One English body analyzer, resolved for the given use type, serves all three body
        // fields.
        Analyzer enAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminBodyAnalyzer();
        tmpAnalyzerMap.put("city_body_eng",  enAnalyzer);
        tmpAnalyzerMap.put("county_body_eng",  enAnalyzer);
        tmpAnalyzerMap.put("locality_body_eng",  enAnalyzer);

        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(),
                tmpAnalyzerMap);
    }
}
