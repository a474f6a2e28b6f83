/*
 * Builds, for one use type, a field-keyed analyzer for EU point-of-interest names. Each of twenty
 * languages contributes its POI name analyzer under a NAME_WORDGRAM_ key, and POIAnalyzerHelper
 * then receives the same map to add to it. The finished map is handed, together with a lowercase
 * analyzer, to ExtendPerFieldAnalyzerWrapper. One shared instance is created when the class is
 * initialised and returned by getInstance, while createAnalyzer builds a new map and wrapper on
 * every call.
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

/**
 * File:EUPoiAnalyzer.java
 * ClassName: EUPoiAnalyzer
 * <p/>
 */
public class EUPoiAnalyzer extends ComponentQueryIndexAnalyzer
{
    /**
     * Returns the single instance created in the static field initializer below; no lazy creation
     * or locking happens here.
     */
    public static EUPoiAnalyzer getInstance()
    {
        return instance;
    }


    /**
     * Created once, when the JVM initialises the class, which completes before the first
     * getInstance call returns.
     */
    private static EUPoiAnalyzer instance = new EUPoiAnalyzer();

    /**
     * Get an EU poi query/indexer analyzer for the specified type
     *
     * @param analyzeType The type of query or indexer
     * @return The EU poi query/indexer analyzer for the specified type
     */
    @Override Analyzer createAnalyzer(final AnalyzerUseType analyzeType)
    {
        // A new map per call, keyed by field name, so entries added here or by the helper never
        // leak into another use type's analyzer.
        Map<String, Analyzer> analyzerMap = new HashMap<>();

        // Every language entry follows the same chain: the language singleton, its analyzer set
        // for analyzeType, then its POI name analyzer. The use type passed in is therefore the
        // only input that changes the result of this method; for example, NAME_WORDGRAM_GER
        // resolves to whatever the German set for that type returns.
        analyzerMap.put("NAME_WORDGRAM_ENG",
                EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_FRE",
                FrenchEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_SPA",
                SpanishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_CAT",
                CatalanEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_CZE",
                CzechEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_DAN",
                DanishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_DUT",
                DutchEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_FIN",
                FinnishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_GER",
                GermanEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_GRE",
                GreekEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_HUN",
                HungarianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_GLE",
                IrishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_ITA",
                ItalianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_NOR",
                NorwegianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_POL",
                PolishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_POR",
                PortugueseEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_RUM",
                RomanianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_RUS",
                RussianEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_SWE",
                SwedishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());
        analyzerMap.put("NAME_WORDGRAM_TUR",
                TurkishEntityAnalyzer.getInstance().getAnalyzer(analyzeType).getPoiNameAnalyzer());

        // Runs after all twenty language entries. If the helper puts a key that is already
        // present, HashMap.put replaces the value, so the helper's analyzer takes the place of the
        // language one.
        POIAnalyzerHelper.loadCommonPOIAnalyzer(analyzerMap);

        // The wrapper receives the lowercase analyzer alongside the map; both the lowercase
        // analyzer and the wrapper are built fresh on each call, while the map values come from
        // the language singletons' analyzer sets.
        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }
}
