/*
 * Builds the per-field analyzer for AF street records. It takes the shared AF admin map and adds
 * street and cross-street fields in English, French and Arabic, plus gram, geohash, door number
 * and exact fields. The single instance is created eagerly and returned by getInstance.
 * createAnalyzer resolves every language analyzer for the use type it is given.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.ArabicEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.FrenchEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

public class AFStreetAnalyzer extends ComponentQueryIndexAnalyzer
{
    private static AFStreetAnalyzer instance = new AFStreetAnalyzer();

    public static AFStreetAnalyzer getInstance()
    {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType useType)
    {
        Map<String, Analyzer> tmpAnalyzerMap = new HashMap<>();
        // The admin entries come first. The street keys added below do not overlap them, so the
        // admin fields keep their analyzers.
        tmpAnalyzerMap.putAll( AFCommonAnalyzer.createAFCommonAnalyzerMap(useType) );

        tmpAnalyzerMap.put("street_eng", EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getStreetAnalyzer());
        tmpAnalyzerMap.put("street_fre", FrenchEntityAnalyzer.getInstance().getAnalyzer(useType).getStreetAnalyzer());
        tmpAnalyzerMap.put("street_ara", ArabicEntityAnalyzer.getInstance().getAnalyzer(useType).getStreetAnalyzer());

        // Cross-street fields use the same per-language street analyzer lookup as the street
        // fields. getAnalyzer(useType) is called again for each entry, so whether both fields
        // share one object depends on what those calls return.
        tmpAnalyzerMap.put("xstreet_eng", EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getStreetAnalyzer());
        tmpAnalyzerMap.put("xstreet_fre", FrenchEntityAnalyzer.getInstance().getAnalyzer(useType).getStreetAnalyzer());
        tmpAnalyzerMap.put("xstreet_ara", ArabicEntityAnalyzer.getInstance().getAnalyzer(useType).getStreetAnalyzer());

        tmpAnalyzerMap.put("street_gram_exact", CommonAnalyzer.getStandardTokenizeAnalyzer());
        tmpAnalyzerMap.put("street_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());
        // Door numbers use the same whitespace analyzer as the street geohash field.
        tmpAnalyzerMap.put("doornum", CommonAnalyzer.getWhiteSpaceAnalyzer());

        // The street and cross-street exact fields use the street exact analyzer, not the ICU
        // normaliser that the admin exact fields get from the common map.
        tmpAnalyzerMap.put("street_exact", CommonAnalyzer.getStreetExactAnalyzer());
        tmpAnalyzerMap.put("xstreet_exact", CommonAnalyzer.getStreetExactAnalyzer());

        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(),
                tmpAnalyzerMap);
    }
}
