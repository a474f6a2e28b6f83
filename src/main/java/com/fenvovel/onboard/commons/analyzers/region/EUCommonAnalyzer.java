/*
 * Builds the shared map from field name to analyzer for EU city, county, locality and state
 * fields, which EUAdminAnalyzer copies as the start of its per-field wrapper. For each of twenty
 * languages, city, county and locality fields get that language's admin analyzer in the variant
 * for the given use type. The remaining exact, gram, geohash and name fields get CommonAnalyzer
 * analyzers fetched without the type, so they are the same for indexing and querying. Each call
 * returns a new mutable HashMap.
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
 * Holds no state; its one static method can be called any number of times, and each call rebuilds
 * the map from the language singletons.
 */
public class EUCommonAnalyzer {

    /**
     * The map has 73 entries: 20 languages times 3 admin levels gives 60, plus 4 gram fields, 1
     * geohash field, 4 lowercase fields and 4 ICU fields. No key repeats, so the order of the puts
     * does not matter; a repeated key would let the later put silently replace the earlier
     * analyzer.
     */
    public static Map<String, Analyzer>
    createEUCommonAnalyzerMap(AnalyzerUseType type) {
        // A new map for each call lets callers such as EUAdminAnalyzer add their own fields
        // without affecting other callers.
        Map<String, Analyzer> fieldAnalyzers = new HashMap<>();
        // type selects between the index and query variants of the English analyzer; the same
        // object backs all three English fields, which have the suffix "_eng".
        Analyzer englishAdminAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_eng", englishAdminAnalyzer);
        fieldAnalyzers.put("county_eng", englishAdminAnalyzer);
        fieldAnalyzers.put("locality_eng", englishAdminAnalyzer);


        Analyzer frenchAdminAnalyzer = FrenchEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_fre", frenchAdminAnalyzer);
        fieldAnalyzers.put("county_fre", frenchAdminAnalyzer);
        fieldAnalyzers.put("locality_fre", frenchAdminAnalyzer);


        Analyzer catalanAdminAnalyzer = CatalanEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_cat", catalanAdminAnalyzer);
        fieldAnalyzers.put("county_cat", catalanAdminAnalyzer);
        fieldAnalyzers.put("locality_cat", catalanAdminAnalyzer);

        Analyzer czechAdminAnalyzer = CzechEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_cze", czechAdminAnalyzer);
        fieldAnalyzers.put("county_cze", czechAdminAnalyzer);
        fieldAnalyzers.put("locality_cze", czechAdminAnalyzer);

        Analyzer danishAdminAnalyzer = DanishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_dan", danishAdminAnalyzer);
        fieldAnalyzers.put("county_dan", danishAdminAnalyzer);
        fieldAnalyzers.put("locality_dan", danishAdminAnalyzer);

        Analyzer dutchAdminAnalyzer = DutchEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_dut", dutchAdminAnalyzer);
        fieldAnalyzers.put("county_dut", dutchAdminAnalyzer);
        fieldAnalyzers.put("locality_dut", dutchAdminAnalyzer);

        Analyzer finnishAdminAnalyzer = FinnishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_fin", finnishAdminAnalyzer);
        fieldAnalyzers.put("county_fin", finnishAdminAnalyzer);
        fieldAnalyzers.put("locality_fin", finnishAdminAnalyzer);

        Analyzer germanAdminAnalyzer = GermanEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_ger", germanAdminAnalyzer);
        fieldAnalyzers.put("county_ger", germanAdminAnalyzer);
        fieldAnalyzers.put("locality_ger", germanAdminAnalyzer);

        // Greek, like every language here, comes from its own singleton's getAnalyzer(type). No
        // language field is mapped to a shared CommonAnalyzer analyzer.
        Analyzer greekAdminAnalyzer = GreekEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_gre", greekAdminAnalyzer);
        fieldAnalyzers.put("county_gre", greekAdminAnalyzer);
        fieldAnalyzers.put("locality_gre", greekAdminAnalyzer);


        Analyzer hungarianAdminAnalyzer = HungarianEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_hun", hungarianAdminAnalyzer);
        fieldAnalyzers.put("county_hun", hungarianAdminAnalyzer);
        fieldAnalyzers.put("locality_hun", hungarianAdminAnalyzer);

        // The Irish fields carry the suffix "gle"; EUAdminAnalyzer's body fields use the same
        // suffix, so the two maps line up language by language.
        Analyzer irishAdminAnalyzer = IrishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_gle", irishAdminAnalyzer);
        fieldAnalyzers.put("county_gle", irishAdminAnalyzer);
        fieldAnalyzers.put("locality_gle", irishAdminAnalyzer);

        Analyzer italianAdminAnalyzer = ItalianEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_ita", italianAdminAnalyzer);
        fieldAnalyzers.put("county_ita", italianAdminAnalyzer);
        fieldAnalyzers.put("locality_ita", italianAdminAnalyzer);

        Analyzer norwegianAdminAnalyzer = NorwegianEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_nor", norwegianAdminAnalyzer);
        fieldAnalyzers.put("county_nor", norwegianAdminAnalyzer);
        fieldAnalyzers.put("locality_nor", norwegianAdminAnalyzer);

        Analyzer polishAdminAnalyzer = PolishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_pol", polishAdminAnalyzer);
        fieldAnalyzers.put("county_pol", polishAdminAnalyzer);
        fieldAnalyzers.put("locality_pol", polishAdminAnalyzer);

        Analyzer portugueseAdminAnalyzer = PortugueseEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_por", portugueseAdminAnalyzer);
        fieldAnalyzers.put("county_por", portugueseAdminAnalyzer);
        fieldAnalyzers.put("locality_por", portugueseAdminAnalyzer);

        Analyzer romanianAdminAnalyzer = RomanianEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_rum", romanianAdminAnalyzer);
        fieldAnalyzers.put("county_rum", romanianAdminAnalyzer);
        fieldAnalyzers.put("locality_rum", romanianAdminAnalyzer);

        Analyzer russianAdminAnalyzer = RussianEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_rus", russianAdminAnalyzer);
        fieldAnalyzers.put("county_rus", russianAdminAnalyzer);
        fieldAnalyzers.put("locality_rus", russianAdminAnalyzer);

        Analyzer spanishAdminAnalyzer = SpanishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_spa", spanishAdminAnalyzer);
        fieldAnalyzers.put("county_spa", spanishAdminAnalyzer);
        fieldAnalyzers.put("locality_spa", spanishAdminAnalyzer);

        Analyzer swedishAdminAnalyzer = SwedishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_swe", swedishAdminAnalyzer);
        fieldAnalyzers.put("county_swe", swedishAdminAnalyzer);
        fieldAnalyzers.put("locality_swe", swedishAdminAnalyzer);

        // Turkish closes the language blocks. Every language block here has a "_body_" block in
        // EUAdminAnalyzer with the same suffix.
        Analyzer turkishAdminAnalyzer = TurkishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminAnalyzer();
        fieldAnalyzers.put("city_tur", turkishAdminAnalyzer);
        fieldAnalyzers.put("county_tur", turkishAdminAnalyzer);
        fieldAnalyzers.put("locality_tur", turkishAdminAnalyzer);

        // The gram fields cover state as well as city, county and locality, although state has no
        // per-language field in this map. The same gram analyzer is used whatever the type.
        Analyzer gramAnalyzer = CommonAnalyzer.getGramAnalyzer();
        fieldAnalyzers.put("city_gram_exact", gramAnalyzer);
        fieldAnalyzers.put("county_gram_exact", gramAnalyzer);
        fieldAnalyzers.put("locality_gram_exact", gramAnalyzer);
        fieldAnalyzers.put("state_gram_exact", gramAnalyzer);

        // admin_geohash gets the whitespace analyzer, again independent of type, so stored and
        // queried geohash values go through the same analysis.
        fieldAnalyzers.put("admin_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());

        // fullname, city_state, country and postalcode share one analyzer from CommonAnalyzer's
        // getter. EUAdminAnalyzer constructs its own LowercaseAnalyzer for its wrapper rather than
        // reusing this one.
        Analyzer lowerCaseAnalyzer = CommonAnalyzer.getLowerCaseAnalyzer();
        fieldAnalyzers.put("fullname", lowerCaseAnalyzer);
        fieldAnalyzers.put("city_state", lowerCaseAnalyzer);
        fieldAnalyzers.put("country", lowerCaseAnalyzer);
        fieldAnalyzers.put("postalcode", lowerCaseAnalyzer);

        // The four "_exact" fields, state_exact among them, share the ICU normalizing analyzer.
        // The "_gram_exact" fields above use the gram analyzer, so the two exact-style field
        // families are analyzed differently.
        Analyzer icuNormalizeAnalyzer = CommonAnalyzer.getICUNormalizeAnalyzer();
        fieldAnalyzers.put("state_exact", icuNormalizeAnalyzer);
        fieldAnalyzers.put("city_exact", icuNormalizeAnalyzer);
        fieldAnalyzers.put("locality_exact", icuNormalizeAnalyzer);
        fieldAnalyzers.put("county_exact", icuNormalizeAnalyzer);

        // The caller owns the returned map; this class keeps no reference to it.
        return fieldAnalyzers;
    }
}
