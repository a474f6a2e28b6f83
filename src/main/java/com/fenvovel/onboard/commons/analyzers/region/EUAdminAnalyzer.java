/*
 * Builds the per-field analyzer for EU city, county and locality fields, once for indexing and
 * once for querying, through the createAnalyzer hook that ComponentQueryIndexAnalyzer's
 * constructor calls. Each build starts from the map made by
 * EUCommonAnalyzer.createEUCommonAnalyzerMap for the same use type. It then adds "_body_" fields
 * for twenty languages, each backed by that language's admin body analyzer. The map and a
 * lowercase analyzer go into an ExtendPerFieldAnalyzerWrapper. One eagerly created instance is
 * shared through getInstance.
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
 * Adds nothing but createAnalyzer to its base class; callers choose index or query behaviour
 * through the inherited getAnalyzer.
 */
public class EUAdminAnalyzer extends ComponentQueryIndexAnalyzer {
    /**
     * This is created during class initialization, so loading the class already runs
     * createAnalyzer twice and touches EUCommonAnalyzer and all twenty language singletons. An
     * exception thrown there surfaces as a failed class initialization rather than from
     * getInstance.
     */
    private static EUAdminAnalyzer instance = new EUAdminAnalyzer();

    /**
     * Returns the same instance on every call; its index and query analyzers were fixed when it
     * was built, so repeated calls build nothing new.
     */
    public static EUAdminAnalyzer
    getInstance() {
        return instance;
    }

    /**
     * The base constructor calls this twice, first with Index and then with Query, before this
     * class has state of its own. It reads only static singletons, so it does not depend on that
     * order. Each call builds a new map, so the index and query wrappers never share a map object.
     */
    @Override
    Analyzer
    createAnalyzer(AnalyzerUseType type) {
        Map<String, Analyzer> fieldAnalyzers = new HashMap<>();
        // The common map's keys, such as "city_eng" or "state_exact", never contain "_body_", so
        // none of the puts below replace a copied entry. The copied 73 entries plus the 60 body
        // entries added here give 133 fields in the wrapper.
        fieldAnalyzers.putAll(EUCommonAnalyzer.createEUCommonAnalyzerMap(type));
        // Each language gives one analyzer, taken from the variant that matches type and shared by
        // its three body fields. Each suffix is the same one EUCommonAnalyzer uses for that
        // language's plain admin fields, e.g. "city_eng" and "city_body_eng".
        Analyzer englishAdminBodyAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_eng", englishAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_eng", englishAdminBodyAnalyzer);
        // All three admin levels of a language share one analyzer, so city, county and locality
        // body text in that language is analyzed alike for a given use type.
        fieldAnalyzers.put("locality_body_eng", englishAdminBodyAnalyzer);

        Analyzer frenchAdminBodyAnalyzer = FrenchEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_fre", frenchAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_fre", frenchAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_fre", frenchAdminBodyAnalyzer);

        Analyzer catalanAdminBodyAnalyzer = CatalanEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_cat", catalanAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_cat", catalanAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_cat", catalanAdminBodyAnalyzer);

        Analyzer czechAdminBodyAnalyzer = CzechEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_cze", czechAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_cze", czechAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_cze", czechAdminBodyAnalyzer);

        Analyzer danishAdminBodyAnalyzer = DanishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_dan", danishAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_dan", danishAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_dan", danishAdminBodyAnalyzer);

        Analyzer dutchAdminBodyAnalyzer = DutchEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_dut", dutchAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_dut", dutchAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_dut", dutchAdminBodyAnalyzer);

        Analyzer finnishAdminBodyAnalyzer = FinnishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_fin", finnishAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_fin", finnishAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_fin", finnishAdminBodyAnalyzer);

        Analyzer germanAdminBodyAnalyzer = GermanEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_ger", germanAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_ger", germanAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_ger", germanAdminBodyAnalyzer);

        Analyzer greekAdminBodyAnalyzer = GreekEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_gre", greekAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_gre", greekAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_gre", greekAdminBodyAnalyzer);

        Analyzer hungarianAdminBodyAnalyzer = HungarianEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_hun", hungarianAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_hun", hungarianAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_hun", hungarianAdminBodyAnalyzer);

        // Irish fields use the suffix "gle" here and in EUCommonAnalyzer; a body field named with
        // any other suffix for Irish is not mapped here.
        Analyzer irishAdminBodyAnalyzer = IrishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_gle", irishAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_gle", irishAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_gle", irishAdminBodyAnalyzer);

        Analyzer italianAdminBodyAnalyzer = ItalianEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_ita", italianAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_ita", italianAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_ita", italianAdminBodyAnalyzer);

        Analyzer norwegianAdminBodyAnalyzer = NorwegianEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_nor", norwegianAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_nor", norwegianAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_nor", norwegianAdminBodyAnalyzer);

        Analyzer polishAdminBodyAnalyzer = PolishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_pol", polishAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_pol", polishAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_pol", polishAdminBodyAnalyzer);

        Analyzer portugueseAdminBodyAnalyzer = PortugueseEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_por", portugueseAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_por", portugueseAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_por", portugueseAdminBodyAnalyzer);

        Analyzer romanianAdminBodyAnalyzer = RomanianEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_rum", romanianAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_rum", romanianAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_rum", romanianAdminBodyAnalyzer);

        Analyzer russianAdminBodyAnalyzer = RussianEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_rus", russianAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_rus", russianAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_rus", russianAdminBodyAnalyzer);

        Analyzer spanishAdminBodyAnalyzer = SpanishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_spa", spanishAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_spa", spanishAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_spa", spanishAdminBodyAnalyzer);

        Analyzer swedishAdminBodyAnalyzer = SwedishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_swe", swedishAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_swe", swedishAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_swe", swedishAdminBodyAnalyzer);

        // Turkish is the last of the twenty language blocks. A new language needs a matching block
        // here and in EUCommonAnalyzer, or its body fields will not be in the map.
        Analyzer turkishAdminBodyAnalyzer = TurkishEntityAnalyzer.getInstance().getAnalyzer(type).getAdminBodyAnalyzer();
        fieldAnalyzers.put("city_body_tur", turkishAdminBodyAnalyzer);
        fieldAnalyzers.put("county_body_tur", turkishAdminBodyAnalyzer);
        fieldAnalyzers.put("locality_body_tur", turkishAdminBodyAnalyzer);
        // A new LowercaseAnalyzer is constructed on each call, so the index wrapper and the query
        // wrapper each hold a separate one.
        return new ExtendPerFieldAnalyzerWrapper(new CommonAnalyzer.LowercaseAnalyzer(), fieldAnalyzers);
    }
}
