/*
 * Builds the field-to-analyzer map that the AF admin and street analyzers copy before adding their
 * own fields. Each language's admin analyzer is looked up once for the use type and reused for the
 * city, county and locality fields with that language's suffix. The gram, geohash, display and
 * exact fields get shared CommonAnalyzer analyzers. Every call returns a new HashMap, so callers
 * may add to it.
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

public class AFCommonAnalyzer
{
    /**
     * The use type reaches only the language lookups, so the same language-suffixed field can map
     * to different analyzers for different use types. The CommonAnalyzer entries are the same for
     * every use type.
     */
    public static Map<String, Analyzer> createAFCommonAnalyzerMap(final AnalyzerUseType useType)
    {
        Map<String, Analyzer> tmpAnalyzerMap = new HashMap<>();

        // en
        Analyzer enAnalyzer = EnglishEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_eng",  enAnalyzer);
        tmpAnalyzerMap.put("county_eng",  enAnalyzer);
        tmpAnalyzerMap.put("locality_eng",  enAnalyzer);

        // fre
        Analyzer frAnalyzer = FrenchEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_fre",  frAnalyzer);
        tmpAnalyzerMap.put("county_fre",  frAnalyzer);
        tmpAnalyzerMap.put("locality_fre",  frAnalyzer);

        // ara
        Analyzer arAnalyzer = ArabicEntityAnalyzer.getInstance().getAnalyzer(useType).getAdminAnalyzer();
        tmpAnalyzerMap.put("city_ara",  arAnalyzer);
        tmpAnalyzerMap.put("county_ara",  arAnalyzer);
        tmpAnalyzerMap.put("locality_ara",  arAnalyzer);

        // The gram fields include state as well as city, county and locality, unlike the
        // language-suffixed entries above, which have no state field.
        Analyzer gramAnalyzer = CommonAnalyzer.getStandardTokenizeAnalyzer();
        tmpAnalyzerMap.put("city_gram_exact",  gramAnalyzer);
        tmpAnalyzerMap.put("county_gram_exact",  gramAnalyzer);
        tmpAnalyzerMap.put("locality_gram_exact",  gramAnalyzer);
        tmpAnalyzerMap.put("state_gram_exact",  gramAnalyzer);

        // Geohash values get the whitespace analyzer rather than a language analyzer.
        tmpAnalyzerMap.put("admin_geohash", CommonAnalyzer.getWhiteSpaceAnalyzer());

        Analyzer lowercaseAnalyzer = CommonAnalyzer.getLowerCaseAnalyzer();
        // The fullname, city_state, country and postalcode fields all share one lowercase
        // analyzer.
        tmpAnalyzerMap.put("fullname", lowercaseAnalyzer);
        tmpAnalyzerMap.put("city_state", lowercaseAnalyzer);
        tmpAnalyzerMap.put("country", lowercaseAnalyzer);
        tmpAnalyzerMap.put("postalcode", lowercaseAnalyzer);


        // The exact-match fields for all four admin levels share one ICU normalising analyzer, so
        // the same normalisation applies to each.
        Analyzer icuNormalizeAnalyzer = CommonAnalyzer.getICUNormalizeAnalyzer();
        tmpAnalyzerMap.put("state_exact", icuNormalizeAnalyzer);
        tmpAnalyzerMap.put("city_exact", icuNormalizeAnalyzer);
        tmpAnalyzerMap.put("locality_exact", icuNormalizeAnalyzer);
        tmpAnalyzerMap.put("county_exact", icuNormalizeAnalyzer);

        // The mutable map itself is returned, and callers copy it with putAll before adding
        // entries.
        return tmpAnalyzerMap;
    }
}
