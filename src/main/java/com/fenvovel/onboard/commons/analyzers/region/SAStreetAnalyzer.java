/*
 * Builds the per-field analyzer for South American street fields for a given use type.
 * createAnalyzer starts from the shared South American map and adds a street analyzer and a
 * cross-street analyzer for each of five languages. It then adds exact, gram, geohash and
 * door-number fields backed by CommonAnalyzer. The map is wrapped in ExtendPerFieldAnalyzerWrapper
 * with a lowercase default, and getInstance returns the one instance built when the class loads.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.AymaraEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.PortugueseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.QuechuanEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.SpanishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

/**
 * The analyzer for South America streets
 */
public class SAStreetAnalyzer extends ComponentQueryIndexAnalyzer
{
    private static SAStreetAnalyzer instance = new SAStreetAnalyzer();

    public static SAStreetAnalyzer getInstance()
    {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType type)
    {
        Map<String, Analyzer> analyzerMap = new HashMap<>();
        // The shared entries are copied first, so any key put afterwards with the same name
        // overrides the shared analyzer.
        analyzerMap.putAll(SACommonAnalyzer.createSACommonAnalyzerMap(type));

        analyzerMap.put("street_eng",
                EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        analyzerMap.put("street_por",
                PortugueseEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        analyzerMap.put("street_spa",
                SpanishEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        analyzerMap.put("street_aym",
                AymaraEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        analyzerMap.put("street_que",
                QuechuanEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());

        // Cross-street fields use the same per-language street analyzers as the street fields, and
        // each one is looked up again through getAnalyzer(type).
        analyzerMap.put("xstreet_eng",
                EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        analyzerMap.put("xstreet_por",
                PortugueseEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        analyzerMap.put("xstreet_spa",
                SpanishEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        analyzerMap.put("xstreet_aym",
                AymaraEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());
        analyzerMap.put("xstreet_que",
                QuechuanEntityAnalyzer.getInstance().getAnalyzer(type).getStreetAnalyzer());

        // These fields do not depend on language, so they take analyzers from CommonAnalyzer; the
        // same exact analyzer serves both the street and cross-street exact fields.
        analyzerMap.put("street_gram_exact", CommonAnalyzer.getStandardTokenizeAnalyzer());
        analyzerMap.put("street_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());

        analyzerMap.put("doornum", CommonAnalyzer.getWhiteSpaceAnalyzer());
        analyzerMap.put("street_exact", CommonAnalyzer.getStreetExactAnalyzer());
        analyzerMap.put("xstreet_exact", CommonAnalyzer.getStreetExactAnalyzer());

        // The lowercase analyzer is passed as the default and the map supplies the per-field
        // entries, in the same argument order as Lucene's PerFieldAnalyzerWrapper constructor.
        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(),
                analyzerMap);
    }
}
