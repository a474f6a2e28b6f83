/*
 * Builds the per-field analyzer used for North American admin-region fields (city, county and
 * locality bodies) for a given use type. createAnalyzer starts from the shared North American map,
 * then maps each language's admin-body analyzer onto that language's three body fields. It wraps
 * the result in Lucene's PerFieldAnalyzerWrapper with a lowercase analyzer as the default. The
 * single instance is created when the class loads and is returned by getInstance.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.FrenchEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.SpanishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;

/**
 * The analyzer for North America to analyze admin region, like city/county/locality
 */
public class NAAdminAnalyzer extends ComponentQueryIndexAnalyzer
{
    /**
     * Created during class initialization and never reassigned in this class, so getInstance
     * always returns this same object.
     */
    private static NAAdminAnalyzer instance = new NAAdminAnalyzer();

    public static NAAdminAnalyzer getInstance()
    {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(final AnalyzerUseType type)
    {
        final Map<String, Analyzer> analyzerMap = new HashMap<>();
        // The common entries go in first, so a language key put below with the same name replaces
        // the shared value, because HashMap.put overwrites an existing key.
        analyzerMap.putAll(NACommonAnalyzer.createNACommonAnalyzerMap(type));


        // Each language's admin-body analyzer is fetched once and reused for all three of that
        // language's body fields.
        final Analyzer englishAdminBodyAnalyzer =
                EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_eng", englishAdminBodyAnalyzer);
        analyzerMap.put("county_body_eng", englishAdminBodyAnalyzer);
        analyzerMap.put("locality_body_eng", englishAdminBodyAnalyzer);

        final Analyzer frenchAdminBodyAnalyzer =
                FrenchEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_fre", frenchAdminBodyAnalyzer);
        analyzerMap.put("county_body_fre", frenchAdminBodyAnalyzer);
        analyzerMap.put("locality_body_fre", frenchAdminBodyAnalyzer);


        final Analyzer spAdminBodyAnalyzer =
                SpanishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        analyzerMap.put("city_body_spa", spAdminBodyAnalyzer);
        analyzerMap.put("county_body_spa", spAdminBodyAnalyzer);
        analyzerMap.put("locality_body_spa", spAdminBodyAnalyzer);

        // Lucene matches field names exactly, so any field that is not a key here, including a key
        // spelled in another case, falls back to the lowercase analyzer.
        return new PerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
