/*
 * Builds the per-field analyzer for ANZ street records. It starts from the shared ANZ admin map
 * and adds street and cross-street fields for the eng and mri suffixes, plus geohash, exact, gram
 * and door number fields. A single eager instance is returned by getInstance, and createAnalyzer
 * resolves each language analyzer for the given use type.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.MaoriEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

public class ANZStreetAnalyzer extends ComponentQueryIndexAnalyzer
{
    private static ANZStreetAnalyzer instance = new ANZStreetAnalyzer();

    public static ANZStreetAnalyzer getInstance()
    {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType useType)
    {
        Map<String, Analyzer> tmpAnalyzerMap = new HashMap<>();
        // The admin entries are copied first, and the street keys below are distinct from them.
        tmpAnalyzerMap.putAll( ANZCommonAnalyzer.createANZCommonAnalyzerMap(useType) );

        tmpAnalyzerMap.put("street_eng", EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getStreetAnalyzer());
        // The mri suffix pairs with MaoriEntityAnalyzer. The admin map has only English entries,
        // but the street fields carry this second language.
        tmpAnalyzerMap.put("street_mri", MaoriEntityAnalyzer.getInstance().getAnalyzer(useType).getStreetAnalyzer());

        tmpAnalyzerMap.put("xstreet_eng", EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getStreetAnalyzer());
        tmpAnalyzerMap.put("xstreet_mri", MaoriEntityAnalyzer.getInstance().getAnalyzer(useType).getStreetAnalyzer());

        // The geohash field and, further down, the door number field both use the whitespace
        // analyzer.
        tmpAnalyzerMap.put("street_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());

        // Both exact fields use the street exact analyzer, not the ICU normaliser that the admin
        // exact fields get.
        tmpAnalyzerMap.put("street_exact", CommonAnalyzer.getStreetExactAnalyzer());
        tmpAnalyzerMap.put("xstreet_exact", CommonAnalyzer.getStreetExactAnalyzer());

        tmpAnalyzerMap.put("street_gram_exact", CommonAnalyzer.getStandardTokenizeAnalyzer());
        tmpAnalyzerMap.put("doornum", CommonAnalyzer.getWhiteSpaceAnalyzer());


        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(),
                tmpAnalyzerMap);
    }
}
