/*
 * Fills one map from field name to Lucene analyzer for the region's admin fields, for five
 * languages: English, Portuguese, Spanish, Aymara and Quechuan. Each language's entity analyzer
 * gives its admin analyzer for the requested use type, and that instance serves the city, county
 * and locality fields of its language. The gram, geohash, lowercase and ICU normalizing analyzers
 * come from CommonAnalyzer and are shared across their fields the same way. The map has the shape
 * ExtendPerFieldAnalyzerWrapper takes as its per-field analyzers.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.AymaraEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.PortugueseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.QuechuanEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.SpanishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

/**
 * Builds the admin field map shared by the SA (South America) admin and street analyzers: the admin
 * fields of each language of the region, the gram, geohash, plain and exact admin fields. Each
 * call returns a new HashMap, so a caller can add entries without touching the others.
 */
public class SACommonAnalyzer
{
    /**
     * useType only picks the variant of each entity analyzer; the CommonAnalyzer lookups take no
     * use type.
     */
    public static Map<String, Analyzer> createSACommonAnalyzerMap(final AnalyzerUseType useType)
    {
        // Each key is put once here, since a repeated put would replace the earlier analyzer
        // without notice.
        Map<String, Analyzer> tmpAnalyzerMap = new HashMap<>();

        Analyzer engAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_eng", engAnalyzer);
        tmpAnalyzerMap.put("county_eng", engAnalyzer);
        tmpAnalyzerMap.put("locality_eng", engAnalyzer);

        Analyzer porAnalyzer = PortugueseEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_por", porAnalyzer);
        tmpAnalyzerMap.put("county_por", porAnalyzer);
        tmpAnalyzerMap.put("locality_por", porAnalyzer);
        // Portuguese alone gets a neighbourhood field in this map; the other four languages map
        // only city, county and locality.
        tmpAnalyzerMap.put("neighbourhood_por", porAnalyzer);

        Analyzer spaAnalyzer = SpanishEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_spa", spaAnalyzer);
        tmpAnalyzerMap.put("county_spa", spaAnalyzer);
        tmpAnalyzerMap.put("locality_spa", spaAnalyzer);

        Analyzer aymAnalyzer = AymaraEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_aym", aymAnalyzer);
        tmpAnalyzerMap.put("county_aym", aymAnalyzer);
        tmpAnalyzerMap.put("locality_aym", aymAnalyzer);

        Analyzer queAnalyzer = QuechuanEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_que", queAnalyzer);
        tmpAnalyzerMap.put("county_que", queAnalyzer);
        tmpAnalyzerMap.put("locality_que", queAnalyzer);

        Analyzer gramAnalyzer = CommonAnalyzer.getStandardTokenizeAnalyzer();
        tmpAnalyzerMap.put("city_gram_exact", gramAnalyzer);
        tmpAnalyzerMap.put("county_gram_exact", gramAnalyzer);
        tmpAnalyzerMap.put("locality_gram_exact", gramAnalyzer);
        // State has gram and exact fields but no per-language field, so a wrapper built on this
        // map gives a per-language state field its default analyzer.
        tmpAnalyzerMap.put("state_gram_exact", gramAnalyzer);

        // One geohash field serves all five languages.
        tmpAnalyzerMap.put("admin_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());

        Analyzer lowercaseAnalyzer = CommonAnalyzer.getLowerCaseAnalyzer();
        tmpAnalyzerMap.put("fullname", lowercaseAnalyzer);
        tmpAnalyzerMap.put("city_state", lowercaseAnalyzer);
        tmpAnalyzerMap.put("country", lowercaseAnalyzer);
        tmpAnalyzerMap.put("postalcode", lowercaseAnalyzer);

        Analyzer icuNormalizeAnalyzer = CommonAnalyzer.getICUNormalizeAnalyzer();
        tmpAnalyzerMap.put("state_exact", icuNormalizeAnalyzer);
        tmpAnalyzerMap.put("city_exact", icuNormalizeAnalyzer);
        tmpAnalyzerMap.put("locality_exact", icuNormalizeAnalyzer);
        tmpAnalyzerMap.put("county_exact", icuNormalizeAnalyzer);

        return tmpAnalyzerMap;
    }
}
