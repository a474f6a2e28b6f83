/*
 * Builds, for a given analyzer use type, a field-to-analyzer map for street documents and wraps it
 * so each field is analyzed by the entry registered under its name. The map starts from the map
 * returned by TRCommonAnalyzer. It then adds street and cross-street fields for English, Russian
 * and Turkish, plus exact, gram, geohash and door-number fields. Because these puts come after
 * putAll, any common entry with the same key is replaced. One instance is created eagerly and
 * handed out through getInstance.
 */
package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.EnglishEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.RussianEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.TurkishEntityAnalyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

public class TRStreetAnalyzer extends ComponentQueryIndexAnalyzer {

    /**
     * Created when the class is loaded, so getInstance never returns null and every caller shares
     * this one object.
     */
    private static TRStreetAnalyzer instance = new TRStreetAnalyzer();

    public static TRStreetAnalyzer getInstance() {
        return instance;
    }

    @Override
    Analyzer createAnalyzer(AnalyzerUseType analyzerUseType) {
        Map<String, Analyzer> analyzerMap = new HashMap();

        analyzerMap.putAll(TRCommonAnalyzer.createTRCommonAnalyzerMap(analyzerUseType));

        // Each language analyzer is looked up with the same use type, so all language entries
        // match the type this call was given; the CommonAnalyzer entries below take no use type
        // and are the same for every type.
        analyzerMap.put("street_eng", EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("street_rus", RussianEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("street_tur", TurkishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());

        // Each cross-street field gets the street analyzer of the matching language, fetched by
        // the same call as its street field.
        analyzerMap.put("xstreet_eng", EnglishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("xstreet_rus", RussianEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());
        analyzerMap.put("xstreet_tur", TurkishEntityAnalyzer.getInstance().getAnalyzer(analyzerUseType).getStreetAnalyzer());

        analyzerMap.put("street_gram_exact", CommonAnalyzer.getStandardTokenizeAnalyzer());
        analyzerMap.put("street_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());
        analyzerMap.put("doornum", CommonAnalyzer.getWhiteSpaceAnalyzer());

        analyzerMap.put("street_exact", CommonAnalyzer.getStreetExactAnalyzer());
        analyzerMap.put("xstreet_exact", CommonAnalyzer.getStreetExactAnalyzer());

        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), analyzerMap);
    }

}
