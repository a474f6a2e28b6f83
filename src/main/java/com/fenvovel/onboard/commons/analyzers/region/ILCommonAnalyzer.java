/*
 * Supplies the IL administrative field map that ILAdminAnalyzer copies before adding its body
 * fields. For city, county and locality it maps one admin analyzer per language in English,
 * French, Arabic and Russian, then adds language-independent analyzers for gram, exact, geohash
 * and composite fields. State appears only in the gram and exact groups. The class holds no state,
 * and every call builds a new map of twenty-five distinct keys.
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

/**
 * File:ILCommonAnalyzer.java
 * Package: com.fenvovel.onboard.commons.analyzers.region
 * ClassName: ILCommonAnalyzer
 * <p/>
 */
public class ILCommonAnalyzer
{

    /**
     * Static, so callers need no instance. Each call fetches the four language analyzer sets for
     * analyzeType again and returns a map that the caller owns and may change.
     */
    public static Map<String,Analyzer> createILCommonAnalyzerMap(final AnalyzerUseType analyzeType)
    {
        Map<String, Analyzer> analyzerMap = new HashMap<>();

        // Common setting for English
        Analyzer englishAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getAdminAnalyzer();
        // Three fields share the English admin analyzer, so city_eng, county_eng and locality_eng
        // all hold the same object; French, Arabic and Russian follow the same pattern.
        analyzerMap.put("city_eng", englishAnalyzer);
        analyzerMap.put("county_eng", englishAnalyzer);
        analyzerMap.put("locality_eng", englishAnalyzer);

        // Common setting for French
        Analyzer FrenchAnalyzer = FrenchEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getAdminAnalyzer();
        analyzerMap.put("city_fre", FrenchAnalyzer);
        analyzerMap.put("county_fre", FrenchAnalyzer);
        analyzerMap.put("locality_fre", FrenchAnalyzer);

        // Common setting for Arabic
        Analyzer ArabicAnalyzer = ArabicEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getAdminAnalyzer();
        analyzerMap.put("city_ara", ArabicAnalyzer);
        analyzerMap.put("county_ara", ArabicAnalyzer);
        analyzerMap.put("locality_ara", ArabicAnalyzer);

        // Common setting for Russian
        Analyzer russianAnalyzer = RussianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getAdminAnalyzer();
        analyzerMap.put("city_rus", russianAnalyzer);
        analyzerMap.put("county_rus", russianAnalyzer);
        analyzerMap.put("locality_rus", russianAnalyzer);

        // All four gram exact fields, state included, use the standard tokenize analyzer whatever
        // the language.
        Analyzer standardAnalyzer = CommonAnalyzer.getStandardTokenizeAnalyzer();
        analyzerMap.put("city_gram_exact", standardAnalyzer);
        analyzerMap.put("county_gram_exact", standardAnalyzer);
        analyzerMap.put("locality_gram_exact", standardAnalyzer);
        analyzerMap.put("state_gram_exact", standardAnalyzer);

        // A single geohash key covers all admin levels, using the whitespace analyzer.
        analyzerMap.put("admin_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());

        // Composite and code fields such as fullname, city_state, country and postalcode share one
        // analyzer that only lowercases.
        Analyzer lowercaseAnalyzer = CommonAnalyzer.getLowerCaseAnalyzer();
        analyzerMap.put("fullname", lowercaseAnalyzer);
        analyzerMap.put("city_state", lowercaseAnalyzer);
        analyzerMap.put("country", lowercaseAnalyzer);
        analyzerMap.put("postalcode", lowercaseAnalyzer);

        // Exact fields share the ICU normalize analyzer; state_exact is included here even though
        // state has no per-language key above.
        Analyzer icuNormalizeAnalyzer = CommonAnalyzer.getICUNormalizeAnalyzer();
        analyzerMap.put("state_exact", icuNormalizeAnalyzer);
        analyzerMap.put("city_exact", icuNormalizeAnalyzer);
        analyzerMap.put("locality_exact", icuNormalizeAnalyzer);
        analyzerMap.put("county_exact", icuNormalizeAnalyzer);

        // Twelve language keys, four gram keys, one geohash key, four lowercase keys and four
        // exact keys give twenty-five entries. No key repeats, so no put overwrites another.
        return analyzerMap;
    }
}
