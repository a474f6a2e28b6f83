/*
 * Builds the per-field analyzer for South American admin-region fields (city, county and locality
 * bodies) for a given use type. createAnalyzer copies the shared South American map, then maps the
 * English, Portuguese and Spanish admin-body analyzers onto each language's three body fields. It
 * wraps the map in ExtendPerFieldAnalyzerWrapper with a lowercase analyzer as the default.
 * getInstance returns the one instance created when the class loads.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.PortugueseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.SpanishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

/**
 * The analyzer for South America to analyze admin region, like city/county/locality
 */
public class SAAdminAnalyzer extends ComponentQueryIndexAnalyzer
{
    private static SAAdminAnalyzer instance = new SAAdminAnalyzer();

    public static SAAdminAnalyzer getInstance()
    {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(final AnalyzerUseType type)
    {
        final Map<String, Analyzer> analyzerMap = new HashMap<>();
        // The shared entries are copied first, so a language key put below with the same name
        // replaces the shared value.
        analyzerMap.putAll(SACommonAnalyzer.createSACommonAnalyzerMap(type));


        final Analyzer englishAdminBodyAnalyzer =
                EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_eng", englishAdminBodyAnalyzer);
        analyzerMap.put("county_body_eng", englishAdminBodyAnalyzer);
        analyzerMap.put("locality_body_eng", englishAdminBodyAnalyzer);

        // Portuguese body fields use the "por" suffix, the same suffix the South American street
        // analyzer uses for its keys.
        final Analyzer ptBrAdminBodyAnalyzer =
                PortugueseEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_por", ptBrAdminBodyAnalyzer);
        analyzerMap.put("county_body_por", ptBrAdminBodyAnalyzer);
        analyzerMap.put("locality_body_por", ptBrAdminBodyAnalyzer);

        final Analyzer spAdminBodyAnalyzer =
                SpanishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_spa", spAdminBodyAnalyzer);
        analyzerMap.put("county_body_spa", spAdminBodyAnalyzer);
        analyzerMap.put("locality_body_spa", spAdminBodyAnalyzer);

        // Unlike the North American admin analyzer, this wraps the map in
        // ExtendPerFieldAnalyzerWrapper rather than Lucene's PerFieldAnalyzerWrapper.
        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(),
                analyzerMap);
    }
}
