/*
 * Maps countries, and a few country-plus-state keys, to ordered sets of language abbreviations,
 * then turns those languages into per-language index field names. Every lookup tries the static
 * officialLangMap first, then LanguageConfigHelper, and finally the official language of the
 * current Region, so a result is never empty. The official and search lookups share one
 * implementation, and the collection-based methods merge per-country results in first-seen order.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onboard.commons.datatypes.State;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class PoiMultilangHelper {
  /**
   * Filled once when the class loads and shared by all callers. Keys are uppercase codes compared
   * against ACCountry.getIso3Name(), or COUNTRY@STATE keys; values are LinkedHashSets, so the
   * first language listed stays first. Lookups return these sets themselves, so callers must not
   * modify them.
   */
  static Map<String, Collection<String>> officialLangMap = new HashMap<String, Collection<String>>();
  static {
    // US, follow Java language abbrName
    officialLangMap.put("USA", new LinkedHashSet<String>(Arrays.asList("ENG")));
    officialLangMap.put("VIR", new LinkedHashSet<String>(Arrays.asList("ENG")));
    // Country@state keys are matched only by the two CountryState methods, which build them as
    // country + "@" + state uppercased, so ("usa", "pr") finds ENG and SPA.
    officialLangMap.put("USA@PR", new LinkedHashSet<String>(Arrays.asList("ENG",
        "SPA")));
    officialLangMap.put("PRI", new LinkedHashSet<String>(Arrays.asList("ENG",
        "SPA")));
    officialLangMap.put("CAN", new LinkedHashSet<String>(Arrays.asList("ENG",
        "FRE")));

    // west Europe
    officialLangMap.put("DEU", new LinkedHashSet<String>(Arrays.asList("GER")));
    officialLangMap.put("ITA", new LinkedHashSet<String>(Arrays.asList("ITA")));
    officialLangMap.put("MEX", new LinkedHashSet<String>(Arrays.asList("SPA")));
    officialLangMap.put("GBR", new LinkedHashSet<String>(Arrays.asList("ENG")));
    officialLangMap.put("FRA", new LinkedHashSet<String>(Arrays.asList("FRE")));
    officialLangMap.put("CHN", new LinkedHashSet<String>(Arrays.asList("CHI",
        "ENG")));
    officialLangMap.put("BEL", new LinkedHashSet<String>(Arrays.asList("DUT",
        "FRE", "GER")));
    officialLangMap.put("NLD", new LinkedHashSet<String>(Arrays.asList("DUT")));
    officialLangMap.put("ESP", new LinkedHashSet<String>(Arrays.asList("SPA",
        "CAT")));
    officialLangMap.put("PRT", new LinkedHashSet<String>(Arrays.asList("POR")));
    officialLangMap.put("DNK", new LinkedHashSet<String>(Arrays.asList("DAN",
        "GER")));
    officialLangMap.put("POL", new LinkedHashSet<String>(Arrays.asList("POL")));
    officialLangMap.put("AUT", new LinkedHashSet<String>(Arrays.asList("GER")));
    officialLangMap.put("CHE", new LinkedHashSet<String>(Arrays.asList("GER",
        "FRE", "ITA")));
    officialLangMap.put("LIE", new LinkedHashSet<String>(Arrays.asList("GER")));
    officialLangMap.put("LUX", new LinkedHashSet<String>(Arrays.asList("GER",
        "FRE")));
    officialLangMap.put("IRL", new LinkedHashSet<String>(Arrays.asList("ENG",
        "GLE")));
    officialLangMap.put("MCO", new LinkedHashSet<String>(Arrays.asList("FRE",
        "ITA")));
    officialLangMap.put("SMR", new LinkedHashSet<String>(Arrays.asList("ITA")));
    officialLangMap.put("VAT", new LinkedHashSet<String>(Arrays.asList("ITA")));
    officialLangMap.put("CHN", new LinkedHashSet<String>(Arrays.asList("CHI",
        "ENG")));

    // Nordic
    officialLangMap.put("NOR", new LinkedHashSet<String>(Arrays.asList("NOR")));
    officialLangMap.put("SWE", new LinkedHashSet<String>(Arrays.asList("SWE",
        "FIN")));
    officialLangMap.put("FIN", new LinkedHashSet<String>(Arrays.asList("FIN",
        "SWE")));

    // East Europe
    officialLangMap.put("GRC", new LinkedHashSet<String>(Arrays.asList("GRE",
        "GRX")));// greek, greek greeklish
    officialLangMap.put("TUR", new LinkedHashSet<String>(Arrays.asList("TUR",
        "RUS")));
    officialLangMap.put("ROU", new LinkedHashSet<String>(Arrays.asList("RUM")));
    officialLangMap.put("RUS", new LinkedHashSet<String>(Arrays.asList("RUS",
        "RUX")));
    officialLangMap.put("CZE", new LinkedHashSet<String>(Arrays.asList("CZE")));
    officialLangMap.put("MNE", new LinkedHashSet<String>(Arrays.asList("MNE")));
    officialLangMap.put("GIB", new LinkedHashSet<String>(Arrays.asList("ENG")));
    officialLangMap.put("MLT", new LinkedHashSet<String>(Arrays.asList("MLT")));
    officialLangMap.put("IMN", new LinkedHashSet<String>(Arrays.asList("ENG")));
    officialLangMap.put("ISL", new LinkedHashSet<String>(Arrays.asList("ICE")));
    officialLangMap.put("AND", new LinkedHashSet<String>(Arrays.asList("CAT")));
    officialLangMap.put("BLR", new LinkedHashSet<String>(Arrays.asList("BEL",
        "RUS", "BEX")));

    // Latin Amercia
    officialLangMap.put("BRA", new LinkedHashSet<String>(Arrays.asList("POR")));
    officialLangMap.put("ARG", new LinkedHashSet<String>(Arrays.asList("SPA")));
    officialLangMap.put("CHL", new LinkedHashSet<String>(Arrays.asList("SPA")));
    officialLangMap.put("URY", new LinkedHashSet<String>(Arrays.asList("SPA")));
    officialLangMap.put("COL", new LinkedHashSet<String>(Arrays.asList("SPA")));
    officialLangMap.put("VEN", new LinkedHashSet<String>(Arrays.asList("SPA")));
    officialLangMap.put("PER", new LinkedHashSet<String>(Arrays.asList("SPA")));
    officialLangMap.put("PRY", new LinkedHashSet<String>(Arrays.asList("SPA",
        "GRN")));

    // Australia and New Zealand
    officialLangMap.put("AUS", new LinkedHashSet<String>(Arrays.asList("ENG")));
    officialLangMap.put("NZL", new LinkedHashSet<String>(Arrays.asList("ENG")));

    // relatively small East Europe countries
    officialLangMap.put("HUN", new LinkedHashSet<String>(Arrays.asList("HUN")));
    officialLangMap.put("SVK", new LinkedHashSet<String>(Arrays.asList("SLO",
        "SLK")));
    officialLangMap.put("HRV", new LinkedHashSet<String>(Arrays.asList("SCR")));
    officialLangMap.put("BGR", new LinkedHashSet<String>(Arrays.asList("BUL",
        "BUX")));
    officialLangMap.put("SVN", new LinkedHashSet<String>(Arrays.asList("SLV")));
    officialLangMap.put("SRB", new LinkedHashSet<String>(Arrays.asList("SRB",
        "SCX")));
    officialLangMap.put("LTU", new LinkedHashSet<String>(Arrays.asList("LIT")));
    officialLangMap.put("LVA", new LinkedHashSet<String>(Arrays.asList("LAV")));
    officialLangMap.put("EST", new LinkedHashSet<String>(Arrays.asList("EST")));
    officialLangMap.put("ALB", new LinkedHashSet<String>(Arrays.asList("ALB")));
    officialLangMap.put("MKD", new LinkedHashSet<String>(Arrays.asList("MKD",
        "MAX")));
    officialLangMap.put("MDA", new LinkedHashSet<String>(Arrays.asList("MOL",
        "MOX")));
    officialLangMap.put("UKR", new LinkedHashSet<String>(Arrays.asList("UKR",
        "UKX", "RUX")));

    officialLangMap.put("BIH", new LinkedHashSet<String>(Arrays.asList("BOS",
        "HRV", "SRP", "SCX", "BOX")));
    officialLangMap.put("CYP", new LinkedHashSet<String>(Arrays.asList("GRE",
        "TUR", "GRX")));
    officialLangMap.put("GEO", new LinkedHashSet<String>(Arrays.asList("KAT")));

    // These three keys share the set used for CYP.
    officialLangMap.put("CUN", new LinkedHashSet<String>(Arrays.asList("GRE",
        "TUR", "GRX")));
    officialLangMap.put("BSB", new LinkedHashSet<String>(Arrays.asList("GRE",
        "TUR", "GRX")));
    officialLangMap.put("NCY", new LinkedHashSet<String>(Arrays.asList("GRE",
        "TUR", "GRX")));

    officialLangMap.put("KAZ", new LinkedHashSet<String>(Arrays.asList("KAZ",
        "RUS", "KAT")));

    // others
    officialLangMap.put("EGY", new LinkedHashSet<String>(Arrays.asList("ARA",
        "ARE")));
    officialLangMap.put("ZAF", new LinkedHashSet<String>(Arrays.asList("ENG")));
    officialLangMap.put("BHR", new LinkedHashSet<String>(Arrays.asList("ARA",
        "ARE")));
    officialLangMap.put("JOR", new LinkedHashSet<String>(Arrays.asList("ARA",
        "ARE")));
    officialLangMap.put("OMN", new LinkedHashSet<String>(Arrays.asList("ARA",
        "ARE")));
    officialLangMap.put("KWT", new LinkedHashSet<String>(Arrays.asList("ARA",
        "ARE")));
    officialLangMap.put("LBN", new LinkedHashSet<String>(Arrays.asList("ARA",
        "FRE", "ARE")));
    officialLangMap.put("QAT", new LinkedHashSet<String>(Arrays.asList("ARA",
        "ARE")));
    officialLangMap.put("SAU", new LinkedHashSet<String>(Arrays.asList("ARA",
        "ARE")));
    officialLangMap.put("ARE", new LinkedHashSet<String>(Arrays.asList("ARA",
        "ARE")));

    officialLangMap.put("ISR", new LinkedHashSet<String>(Arrays.asList("ARA",
        "RUS", "HEB", "ARE", "RUX", "HEX", "ENG")));

  }

  /**
   * Delegates to the search lookup, so official and search languages are the same list here.
   */
  public static Collection<String> getOfficialLanguageByCountry(String country) {
    return getSearchLanguageByCountry(country);
  }

  /**
   * A null country gives the current region's official language. Otherwise the uppercase ISO3 name
   * is looked up in the table, then LanguageConfigHelper is asked, and if both give null or empty
   * the region default is used. For example CAN gives [ENG, FRE] from the table without consulting
   * the helper.
   */
  public static Collection<String> getSearchLanguageByCountry(
      ACCountry country) {
    if (country == null) {
      return Arrays.asList(Language.getRegionOfficialLanguage(Region.getCurrentRegion())
          .getAbbrName());
    }
    String countryStr = country.getIso3Name().toUpperCase();
    Collection<String> val = officialLangMap.get(countryStr);
    if (CollectionUtils.isEmpty(val)) {
      val = LanguageConfigHelper.getSearchedLanguage(country);
    }
    if (CollectionUtils.isEmpty(val)) {
      val = Arrays.asList(Language.getRegionOfficialLanguage(Region.getCurrentRegion())
          .getAbbrName());
    }
    return val;
  }

  /**
   * Parses the code into ACCountry first; if parse yields null the region default is returned.
   */
  public static Collection<String> getSearchLanguageByCountry(String country) {
    return getSearchLanguageByCountry(ACCountry.parse(country));
  }

  /**
   * Tries the state key first and falls back to the country alone; a null state becomes "NULL" in
   * the key, so (USA, null) looks up USA@NULL, misses, and falls back to the USA entry.
   */
  public static Collection<String> getOfficialLanguageByCountryState(
      String country, String state) {
    String countryStatekey = (country + "@" + state).toUpperCase();
    Collection<String> result = officialLangMap.get(countryStatekey);
    if (result != null) {
      return result;
    } else {
      return getSearchLanguageByCountry(country);
    }
  }

  /**
   * Same lookup as getOfficialLanguageByCountryState; both read the same table.
   */
  public static Collection<String> getSearchLanguageByCountryState(
      String country, String state) {

    String countryStatekey = (country + "@" + state).toUpperCase();
    Collection<String> result = officialLangMap.get(countryStatekey);
    if (result != null) {
      return result;
    } else {
      return getSearchLanguageByCountry(country);
    }
  }

  /**
   * Matching is exact and case-sensitive against the stored abbreviations, so "ENG" matches for
   * USA but "eng" does not.
   */
  public static boolean isOfficialLanguage(String lang, String country) {
    return getOfficialLanguageByCountry(country).contains(lang);
  }

  /**
   * For example ("name", "ENG") gives "name_ENG".
   */
  public static String getFieldByLanguage(String baseField, String lang) {
    return baseField + "_" + lang;
  }

  /**
   * Builds a HashSet, so language order is lost and duplicates collapse; langs must not be null.
   * Outside Region CN a baseField_MULTILANG field is added too, so ("name", [ENG, SPA]) gives
   * name_ENG, name_SPA and name_MULTILANG in no fixed order.
   */
  public static Collection<String> getMultilangFields(String baseField,
      Collection<String> langs) {
    Collection<String> multilangFields = new HashSet<String>();
    for (String lang : langs) {
      multilangFields.add(getFieldByLanguage(baseField, lang));
    }

    if (!Region.is(Region.CN)) {
      // add MULTILANG
      multilangFields.add(getFieldByLanguage(baseField, "MULTILANG"));
    }
    return multilangFields;
  }

  /**
   * Unions each country's languages in a LinkedHashSet, so the first country's order leads and
   * repeats are dropped: [CAN, FRA] gives [ENG, FRE]. A null or empty input gives the region
   * default.
   */
  public static Collection<String> getLanguages(Collection<ACCountry> states) {
    if (states == null || states.isEmpty()) {
      return Arrays.asList(Language.getRegionOfficialLanguage(Region.getCurrentRegion())
          .getAbbrName());
    }

    Collection<String> languages = new LinkedHashSet<String>();
    for (ACCountry country : states) {
      languages.addAll(getSearchLanguageByCountry(country));
    }
    return languages;
  }

  /**
   * Same merge as getLanguages, but each State is looked up by its country's ISO3 name and its own
   * name, so state-level keys such as USA@PR can apply. Each state must have a non-null country.
   */
  public static Collection<String> getLanguagesByCountryState(
      Collection<State> states) {
    if (states == null || states.isEmpty()) {
      return Arrays.asList(Language.getRegionOfficialLanguage(Region.getCurrentRegion())
          .getAbbrName());
    }

    Collection<String> languages = new LinkedHashSet<String>();
    for (State state : states) {
      languages.addAll(getSearchLanguageByCountryState(state.getCountry()
          .getIso3Name(), state.getName()));
    }
    return languages;
  }

}
