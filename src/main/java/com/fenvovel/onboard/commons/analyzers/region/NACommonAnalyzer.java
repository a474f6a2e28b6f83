/*
 * Fills one map from field name to Lucene analyzer for the region's admin fields. The English,
 * French and Spanish entity analyzers each give their admin analyzer for the requested use type,
 * and that one instance is put under the city, county and locality field of its language. The
 * gram, geohash, lowercase and ICU normalizing analyzers come from CommonAnalyzer and are shared
 * across their fields the same way. The map has the shape ExtendPerFieldAnalyzerWrapper takes as
 * its per-field analyzers.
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

/**
 * Builds the admin field map shared by the NA (North America) admin and street analyzers: the admin
 * fields of each language of the region, the gram, geohash, plain and exact admin fields. Each
 * call returns a new HashMap, so a caller can add entries without touching the others.
 */
public class NACommonAnalyzer
{
    /**
     * useType only picks the variant of each language's entity analyzer; the CommonAnalyzer
     * lookups take no use type and are the same for every call.
     */
    public static Map<String, Analyzer> createNACommonAnalyzerMap(final AnalyzerUseType useType)
    {
        // Each key is put once here, since a repeated put would replace the earlier analyzer
        // without notice.
        Map<String, Analyzer> tmpAnalyzerMap = new HashMap<>();

        Analyzer engAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_eng", engAnalyzer);
        tmpAnalyzerMap.put("county_eng", engAnalyzer);
        tmpAnalyzerMap.put("locality_eng", engAnalyzer);

        Analyzer freAnalyzer = FrenchEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_fre", freAnalyzer);
        tmpAnalyzerMap.put("county_fre", freAnalyzer);
        tmpAnalyzerMap.put("locality_fre", freAnalyzer);

        Analyzer spaAnalyzer = SpanishEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_spa", spaAnalyzer);
        tmpAnalyzerMap.put("county_spa", spaAnalyzer);
        tmpAnalyzerMap.put("locality_spa", spaAnalyzer);

        Analyzer gramAnalyzer = CommonAnalyzer.getStandardTokenizeAnalyzer();
        tmpAnalyzerMap.put("city_gram_exact", gramAnalyzer);
        tmpAnalyzerMap.put("county_gram_exact", gramAnalyzer);
        tmpAnalyzerMap.put("locality_gram_exact", gramAnalyzer);
        // State has gram and exact fields but no per-language field, so a wrapper built on this
        // map gives a per-language state field its default analyzer.
        tmpAnalyzerMap.put("state_gram_exact", gramAnalyzer);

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
