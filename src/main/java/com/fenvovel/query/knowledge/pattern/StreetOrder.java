/*
 * Maps an ISO3 country code to where street-type words go relative to the street name: PREFIX for
 * FRA and ITA, SUFFIX for DEU and GER, UNKNOWN otherwise. The lookup is exact and case-sensitive,
 * so "fra" or null yields UNKNOWN.
 */
package com.fenvovel.query.knowledge.pattern;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class StreetOrder {
  public enum STREET_TYPE_POSITION {
    PREFIX,
    SUFFIX,
    UNKNOWN
  }

  private static Set<String> prefixTypePrefered = new HashSet<>(Arrays.asList("FRA", "ITA"));
  private static Set<String> suffixTypePrefered = new HashSet<>(Arrays.asList("DEU", "GER"));

  public static STREET_TYPE_POSITION getPreferredTypePosition(String isoCountry3Name) {
    if (prefixTypePrefered.contains(isoCountry3Name)) {
      return STREET_TYPE_POSITION.PREFIX;
    }
    if (suffixTypePrefered.contains(isoCountry3Name)) {
      return STREET_TYPE_POSITION.SUFFIX;
    }
    return STREET_TYPE_POSITION.UNKNOWN;
  }
}
