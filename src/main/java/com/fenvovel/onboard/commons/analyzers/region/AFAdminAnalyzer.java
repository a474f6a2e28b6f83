/*
 * Builds the per-field analyzer for AF admin records. It starts from the shared AF admin map, adds
 * body-field analyzers for English, French and Arabic, and wraps the result with a lowercase
 * default. A single instance is made when the class loads and is handed out by getInstance. Each
 * createAnalyzer call resolves the language analyzers again for the use type it is given.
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

public class AFAdminAnalyzer extends ComponentQueryIndexAnalyzer
{

    /**
     * Eager singleton created once at class initialisation, so getInstance never returns null.
     */
    private static AFAdminAnalyzer instance = new AFAdminAnalyzer();

    public static AFAdminAnalyzer getInstance()
    {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType useType)
    {
        Map<String, Analyzer> tmpAnalyzerMap = new HashMap<>();
        // The shared entries are copied first. None of the body_ keys added below match them, so
        // nothing from the common map is replaced.
        tmpAnalyzerMap.putAll( AFCommonAnalyzer.createAFCommonAnalyzerMap(useType) );

        // One analyzer per language serves the city, county and locality body fields, so all three
        // are analyzed the same way for a given use type.
        Analyzer enAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminBodyAnalyzer();
        tmpAnalyzerMap.put("city_body_eng",  enAnalyzer);
        tmpAnalyzerMap.put("county_body_eng",  enAnalyzer);
        tmpAnalyzerMap.put("locality_body_eng",  enAnalyzer);

        Analyzer frAnalyzer = FrenchEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminBodyAnalyzer();
        tmpAnalyzerMap.put("city_body_fre",  frAnalyzer);
        tmpAnalyzerMap.put("county_body_fre",  frAnalyzer);
        tmpAnalyzerMap.put("locality_body_fre",  frAnalyzer);

        Analyzer arAnalyzer = ArabicEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminBodyAnalyzer();
        tmpAnalyzerMap.put("city_body_ara",  arAnalyzer);
        tmpAnalyzerMap.put("county_body_ara",  arAnalyzer);
        tmpAnalyzerMap.put("locality_body_ara",  arAnalyzer);


        // The filled map is wrapped together with a new lowercase analyzer, which is passed as the
        // default.
        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(),
                tmpAnalyzerMap);
    }
}
