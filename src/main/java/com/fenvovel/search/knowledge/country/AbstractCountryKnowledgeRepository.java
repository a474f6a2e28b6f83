/*
 * Answers country lookups from two maps that a subclass fills in initialize: a trie from
 * normalized country names to ISO3 country codes, and a table of translated display names per
 * country and language. Queries normalize their input with CountryNameNormalizer so that it meets
 * keys stored the same way. getCountryName retries with the paired ISO 639-2 code when the
 * requested one is missing.
 */
package com.fenvovel.search.knowledge.country;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.apache.commons.lang.StringUtils;

@Deprecated
abstract public class AbstractCountryKnowledgeRepository implements  CountryKnowledgeRepository{


  /* country ISO3 code -> (language ISO3 code -> translated country name)
   */
  protected Map<String, Map<String, String>> ctryLangTransMap = new HashMap<String, Map<String, String>>();

  /**
   * Maps a normalized country name in any loaded language to its ISO3 country code; it is a
   * PatriciaTrie so that prefixMap can return every name starting with a typed prefix.
   */
  protected PatriciaTrie<String> translatedNameISOmap = new PatriciaTrie<String>();

  /*
     pairs of alternative ISO 639-2 language codes (bibliographic, terminology)
   */
  protected String[][] BT = {{"ALB", "SQI"},
      {"ARM", "HYE"}, {"BAQ", "EUS"}, {"BUR", "MYA"}, {"CHI", "ZHO"}, {"CZE", "CES"}, {"DUT", "NLD"}, {"FRE", "FRA"}, {"GEO", "KAT"}, {"GER", "DEU"}, {"GRE", "ELL"}, {"ICE", "ISL"}, {"MAC", "MKD"}, {"MAO", "MRI"}, {"MAY", "MSA"}, {"PER", "FAS"}, {"RUM", "RON"}, {"SLO", "SLK"}, {"TIB", "BOD"}, {"WEL", "CYM"}};

  /**
   * Must fill both maps before any query runs; product and region choose which name list is
   * loaded.
   */
  abstract void initialize(String product, String region) throws IOException;

  @Override
  public CountryKnowledgeType getCountry(String name) {
    if (StringUtils.trimToNull(name) == null)
      return null;

    // Lowercasing and trimming happen before normalization, so " France " and "france" reach the
    // trie as the same key; a miss returns null.
    name = name.toLowerCase(Locale.ROOT).trim();
    String isoCode = translatedNameISOmap.get(CountryNameNormalizer.normalize(name));
    if (isoCode == null) {
      return null;
    } else {
      return new CountryKnowledgeType(isoCode);
    }
  }



  @Override
  public String getCountryName(String countryIso, String langIso) {
    if (StringUtils.trimToNull(countryIso) == null || StringUtils.trimToNull(langIso) == null || countryIso.length() != 3 || langIso.length() != 3) {
      return null;
    }
    // Both codes are uppercased, so they only match stored keys that are uppercase. If the
    // language is missing, the other code of its pair is tried, e.g. "ger" becomes "GER", misses,
    // then "DEU"; a code with no pair looks up a null key and gives null.
    Map<String, String> langMap = ctryLangTransMap.get(countryIso.toUpperCase(Locale.ROOT));
    if (langMap == null) {
      return null;
    } else {
      String result = langMap.get(langIso.toUpperCase(Locale.ROOT));
      if (result == null) {
        result = langMap.get(getAlternateLangISO(langIso.toUpperCase(Locale.ROOT)));
      }
      return result;
    }
  }


  private Map<String, String> getPrefixMap(String name) {
    name = CountryNameNormalizer.normalize(name);
    return translatedNameISOmap.prefixMap(name);
  }
  @Override
  public boolean isCountryName(String name, String langIso) {
    if (StringUtils.isEmpty(name)) {
      return false;
    }
    name = CountryNameNormalizer.normalize(name);
    Map<String, String> prefixMap = getPrefixMap(name);
    // The prefix view holds the exact key only when the whole normalized name is a trie key, so
    // this is an exact-match test.
    if (null != prefixMap && prefixMap.containsKey(name)) {
      if (StringUtils.isEmpty(langIso)) {
        return true;
      }

      String iso3 = prefixMap.get(name);
      // Only the uppercased code itself is checked; the paired-code retry of getCountryName is not
      // applied here.
      return ctryLangTransMap.get(iso3).containsKey(langIso.toUpperCase());
    }
    return false;
  }

  @Override
  public List<String> getCountryNamesByPrefix(String prefix, String langIso) {
    List<String> result = new ArrayList<String>();
    if (StringUtils.isEmpty(prefix)) {
      return result;
    }
    prefix = CountryNameNormalizer.normalize(prefix);
    Map<String, String> prefixMap = getPrefixMap(prefix);
    if (null != prefixMap && !prefixMap.isEmpty()) {
      boolean hasLanguage = !StringUtils.isEmpty(langIso);
      // A set is used because several trie names can point to the same country and yield the same
      // translation; result order follows the set.
      Set<String> names = new HashSet<String>();
      Iterator<String> iterator = prefixMap.keySet().iterator();
      while (iterator.hasNext()) {
        String iso3 = prefixMap.get(iterator.next());
        Map<String, String> ctryMap = ctryLangTransMap.get(iso3);
        if (hasLanguage) {
          // The trie only selects countries; the returned strings are display translations, kept
          // only if their own normalized form starts with the prefix. A missing translation
          // normalizes to "" and is dropped.
          String name = ctryMap.get(langIso.toUpperCase());
          if (StringUtils.startsWith(CountryNameNormalizer.normalize(name), prefix)) {
            names.add(name);
          }
        } else {
          Iterator<String> langIter = ctryMap.keySet().iterator();
          while (langIter.hasNext()) {
            String name = ctryMap.get(langIter.next());
            if (StringUtils.startsWith(CountryNameNormalizer.normalize(name), prefix)) {
              names.add(name);
            }
          }
        }
      }
      result.addAll(names);
      return result;
    }
    return result;
  }


  /**
   * Scans BT for langIso in either column and returns the other code of that pair, or null if none
   * matches.
   */
  private String getAlternateLangISO(String langIso) {
    String altLangIso = null;
    int i = 0;
    while ((i < BT.length)) {
      if (BT[i][0].equals(langIso)) {
        altLangIso = BT[i][1];
        break;
      } else if (BT[i][1].equals(langIso)) {
        altLangIso = BT[i][0];
        break;
      }
      i++;
    }
    return altLangIso;
  }
}
