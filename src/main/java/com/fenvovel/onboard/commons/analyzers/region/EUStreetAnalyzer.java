/*
 * Builds, for one use type, the field-keyed analyzer set for EU street data. It starts from the EU
 * map that EUCommonAnalyzer returns and then adds each of twenty languages' street analyzer twice,
 * once under a street_ key and once under an xstreet_ key. Exact, gram, geohash and door number
 * fields follow, and the finished map is wrapped with a lowercase analyzer in
 * ExtendPerFieldAnalyzerWrapper. As with the other region analyzers, one instance is created at
 * class initialisation and handed out by getInstance, while each createAnalyzer call builds a new
 * map.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.CatalanEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CzechEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.DanishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.DutchEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.FinnishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.FrenchEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.GermanEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.GreekEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.HungarianEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.IrishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.ItalianEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.NorwegianEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.PolishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.PortugueseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.RomanianEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.RussianEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.SpanishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.SwedishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.TurkishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

public class EUStreetAnalyzer extends ComponentQueryIndexAnalyzer
{
    /**
     * Returns the single instance built by the static field initializer below.
     */
    public static EUStreetAnalyzer getInstance()
    {
        return instance;
    }


    private static EUStreetAnalyzer instance = new EUStreetAnalyzer();

    /**
     * Get an EU street query/indexer analyzer for the specified type
     *
     * @param analyzeType The type of query or indexer
     * @return The EU street query/indexer analyzer for the specified type
     */
    @Override Analyzer createAnalyzer(final AnalyzerUseType analyzeType)
    {
        // A fresh map per call. The common entries copied in next can be extended or replaced
        // without altering the map EUCommonAnalyzer returned, because putAll copies the entries
        // across.
        Map<String, Analyzer> analyzerMap = new HashMap<>();

        // Copied first, so any later put in this method with the same key replaces the common
        // entry.
        analyzerMap.putAll(EUCommonAnalyzer.createEUCommonAnalyzerMap(analyzeType));

        // Street fields per language. For example, street_ger resolves through the German
        // singleton's analyzer set for analyzeType to its street analyzer.
        analyzerMap.put("street_eng", EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_fre", FrenchEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_spa", SpanishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_cat", CatalanEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_cze", CzechEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_dan", DanishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_dut", DutchEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_fin", FinnishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_ger", GermanEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_gre", GreekEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_hun", HungarianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_gle", IrishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_ita", ItalianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_nor", NorwegianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_pol", PolishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_por", PortugueseEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_rum", RomanianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_rus", RussianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_swe", SwedishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("street_tur", TurkishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());

        // Cross-street keys use the same per-language street analyzer as the street_ keys, so both
        // fields are analysed alike. Each is fetched through its own call chain, so whether the
        // two values are one object depends on the language classes.
        analyzerMap.put("xstreet_eng", EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_fre", FrenchEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_spa", SpanishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_cat", CatalanEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_cze", CzechEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_dan", DanishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_dut", DutchEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_fin", FinnishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_ger", GermanEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_gre", GreekEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_hun", HungarianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_gle", IrishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_ita", ItalianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_nor", NorwegianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_pol", PolishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_por", PortugueseEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_rum", RomanianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_rus", RussianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_swe", SwedishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());
        analyzerMap.put("xstreet_tur", TurkishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getStreetAnalyzer());

        // Exact-match fields for street and cross street share a single exact street analyzer
        // instead of a per-language one.
        analyzerMap.put("street_exact", CommonAnalyzer.getStreetExactAnalyzer());
        analyzerMap.put("xstreet_exact", CommonAnalyzer.getStreetExactAnalyzer());
        // Gram matching for streets uses one language-independent analyzer rather than a
        // per-language chain.
        analyzerMap.put("street_gram_exact", CommonAnalyzer.getGramAnalyzer());
        // Geohash values go through the whitespace analyzer, the same choice made for doornum
        // below, so neither passes through a language chain.
        analyzerMap.put("street_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());

        // Door numbers take the whitespace analyzer with no language handling.
        analyzerMap.put("doornum", CommonAnalyzer.getWhiteSpaceAnalyzer());
        // The lowercase analyzer is built anew on each call and passed with the map, whose values
        // come from the language getInstance chains and CommonAnalyzer's static getters.
        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
