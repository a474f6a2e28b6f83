/*
 * Decides whether an admin tag sequence, such as postal code then city then free text, may be read
 * from the start of a query. The eagerly built singleton fills two tables keyed by AdminPattern:
 * one maps a pattern to allowed region names, the other to allowed ISO3 country codes.
 * isValidPatternFromStart first honours the configured admin-order preferences. Otherwise it
 * reduces the tags to a pattern with getAdminPattern and checks it through isValidFromStart, where
 * a country entry overrules the region table.
 */
package com.fenvovel.query.knowledge.pattern;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.multifield.AdminConstrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class AdminPatternConfiguration {
  /**
   * Read only while the singleton is built during class initialization, so changing it later
   * leaves the loaded patterns unchanged.
   */
  public static boolean ENABLE_LOCALITY_UNKNOWN = true;

  private static Set<String> COUNTY_PREFERRED_COUNTRY_NAMES = new HashSet<>(
      Arrays.asList("NOR", "NLD", "SWE", "BLR", "TUR", "DNK", "KAZ"));
  private static Set<String> zipPatternCountryList = new HashSet<>(
      Arrays.asList("AUT", "BEL", "BGR", "CZE", "DEU", "DNK", "EST", "FIN", "GRC", "HRV", "ITA", "LTU", "LUX", "NCY",
          "NLD", "NOR", "POL", "SRB", "SVK", "SWE", "TUR", "ISL", "PRT", "ROU", "BIH", "CHE", "ESP", "CYP", "FRA",
          "HUN", "LVA", "MCO", "AND", "LIE", "MKD", "MNE", "SVN", "SMR", "GBR"));

  /**
   * Placed after the country sets because static fields initialize in textual order; the
   * constructor reads those sets and would see null if this line came first.
   */
  private static AdminPatternConfiguration instance = new AdminPatternConfiguration();

  public static AdminPatternConfiguration getInstance() {
    return instance;
  }

  private Map<AdminPattern, Collection<String>> patternFromStartByRegion = new HashMap<>();
  private Map<AdminPattern, Collection<String>> patternFromStartByCountry = new HashMap<>();

  private AdminPatternConfiguration() {
    AdminPattern zipPattern = new AdminPattern(Arrays.asList(TagType.POSTALCODE, TagType.UNKNOWN));
    AdminPattern zipCityPattern = new AdminPattern(Arrays.asList(TagType.POSTALCODE, TagType.CITY, TagType.UNKNOWN));
    AdminPattern zipLocalityPattern = new AdminPattern(
        Arrays.asList(TagType.POSTALCODE, TagType.LOCALITY, TagType.UNKNOWN));
    // Patterns that start with a postal code are allowed in the EU and TR regions, and also in the
    // listed countries through the country table.
    List<String> zipFromStartRegionList = Arrays.asList(Region.EU.name(), Region.TR.name());
    // pattern: <postalcode> <other>
    patternFromStartByRegion.put(zipPattern, zipFromStartRegionList);
    // pattern: <postalcode> <city> <other>
    patternFromStartByRegion.put(zipCityPattern, zipFromStartRegionList);
    // pattern: <postalcode> <locality> <other>
    patternFromStartByRegion.put(zipLocalityPattern, zipFromStartRegionList);

    patternFromStartByCountry.put(zipPattern, zipPatternCountryList);
    patternFromStartByCountry.put(zipCityPattern, zipPatternCountryList);
    patternFromStartByCountry.put(zipLocalityPattern, zipPatternCountryList);

    AdminPattern cityUnknownPattern = new AdminPattern(Arrays.asList(TagType.CITY, TagType.UNKNOWN));
    // pattern: <city> <other>
    patternFromStartByRegion.put(cityUnknownPattern, Arrays.asList(Region.EU.name(), Region.TR.name(), Region.MEA.name()));

    if (ENABLE_LOCALITY_UNKNOWN) {
      AdminPattern localityUnknownPattern = new AdminPattern(Arrays.asList(TagType.LOCALITY, TagType.UNKNOWN));
      // pattern: <locality> <other>
      patternFromStartByRegion.put(localityUnknownPattern, Arrays.asList(Region.EU.name(), Region.TR.name(), Region.MEA.name()));
    }

    AdminPattern countryCityPattern = new AdminPattern(Arrays.asList(TagType.COUNTRY, TagType.CITY, TagType.UNKNOWN));
    // pattern: <country> <city> <other>
    patternFromStartByRegion.put(countryCityPattern, Arrays.asList(Region.EU.name(), Region.TR.name(), Region.MEA.name()));

    AdminPattern countyPattern = new AdminPattern(Arrays.asList(TagType.COUNTY, TagType.UNKNOWN));
    // pattern: <county> <other>
    patternFromStartByRegion.put(countyPattern, Arrays.asList(Region.EU.name(), Region.TR.name(), Region.MEA.name()));
    patternFromStartByCountry.put(countyPattern, COUNTY_PREFERRED_COUNTRY_NAMES);
    // pattern: <postalcode> <county> <other>
    AdminPattern zipCountyPattern = new AdminPattern(Arrays.asList(TagType.POSTALCODE, TagType.COUNTY, TagType.UNKNOWN));
    patternFromStartByCountry.put(zipCountyPattern, COUNTY_PREFERRED_COUNTRY_NAMES);
  }

  /**
   * If the country's ISO3 code has an entry in the country table, that answer is final, with no
   * fallback to the region. Example: the county pattern with FRA returns false, since FRA is not
   * county-preferred, even though the EU region lists the pattern. A pattern with no country
   * entry, such as city then other, falls through to the region table.
   */
  public boolean isValidFromStart(AdminPattern adminPattern, Region region, ACCountry country) {

    if (country != null) {
      Collection<String> countryList = patternFromStartByCountry.get(adminPattern);
      if (countryList != null) {
        return countryList.contains(country.getIso3Name().toUpperCase(Locale.ROOT));
      }
    }

    if (region != null) {
      Collection<String> regionList = patternFromStartByRegion.get(adminPattern);
      if (regionList != null && regionList.contains(region.name().toUpperCase(Locale.ROOT))) {
        return true;
      }
    }

    return false;
  }

  /**
   * The check ignores case because the code is upper-cased; null gives false.
   */
  public boolean isCountyPreferred(String country) {
    if (country != null) {
      return COUNTY_PREFERRED_COUNTRY_NAMES.contains(country.toUpperCase(Locale.ROOT));
    }
    return false;
  }

  /**
   * Drops country tags and collapses each run of UNKNOWN into one, so POSTALCODE, UNKNOWN, UNKNOWN
   * becomes the key POSTALCODE, UNKNOWN.
   */
  public static AdminPattern getAdminPattern(List<Tag> tagList) {
    LinkedList<TagType> tagTypeList = new LinkedList<>();
    for (int i = 0; i < tagList.size(); i++) {
      Tag t = tagList.get(i);

      if (t.getType() == TagType.UNKNOWN && !tagTypeList.isEmpty() && tagTypeList.getLast().equals(TagType.UNKNOWN)) {
        continue;
      }

      if (!t.isCountryTag()) {
        tagTypeList.add(t.getType());
        continue;
      }
    }

    return new AdminPattern(tagTypeList);
  }

  /**
   * An empty list is invalid. A strong start preference for the country or the current region
   * accepts any list, and a weak one accepts only lists ordered big to small.
   */
  public boolean isValidPatternFromStart(List<Tag> tagList, ACCountry country, String language) {
    if (CollectionUtils.isEmpty(tagList)) {
      return false;
    }

    // global strong setting
    if (AdminConstrain.AdminOrder.preferStart(AdminConstrain.getAdminOrder(country, language)) ||
        AdminConstrain.AdminOrder.preferStart(AdminConstrain.getAdminOrderByRegion(Region.getCurrentRegion(), language))) {
      return true;
    }

    // global weak setting, returns true only when order valid
    if (AdminConstrain.AdminOrder.tryFromStart(AdminConstrain.getAdminOrder(country, language)) ||
        AdminConstrain.AdminOrder.tryFromStart(AdminConstrain.getAdminOrderByRegion(Region.getCurrentRegion(), language))) {
      // valid bigToSmall?
      if (isBigToSmall(tagList)) {
        return true;
      }
    }

    // local setting
    // find unknown tags
    // valid order
    int unknownStart = -1, begin = -1;
    // Scans from the end past trailing unknown and country tags. unknownStart ends at the earliest
    // unknown tag in that tail, and begin at the last other tag. For CITY, UNKNOWN this gives
    // begin 0 and unknownStart 1, so the pattern is checked; for UNKNOWN, CITY no unknown tag
    // trails, and the list is accepted.
    for (int i = tagList.size() - 1; i >= 0; i--) {
      Tag tag = tagList.get(i);
      if (tag.isUnknown()) {
        unknownStart = i;
        continue;
      }
      if (!tag.isCountryTag()) {
        begin = i;
        break;
      }
    }

    if (unknownStart != -1 && begin < unknownStart) {
      AdminPattern pattern = getAdminPattern(tagList);
      return isValidFromStart(pattern, Region.getCurrentRegion(), country);
    }

    return true;
  }

  /**
   * The first tag must be an admin type, which also guarantees that customerTagList is non-empty
   * below. Several admin tags pass only when their order cost is zero; a lone admin tag passes
   * unless it is a country tag.
   */
  public static boolean isBigToSmall(List<Tag> tagList) {
    if (!CollectionUtils.isNotEmpty(tagList) || !tagList.get(0).getType().isAdmin()) {
      return false;
    }

    List<Tag> customerTagList = new ArrayList<>();
    for (Tag tag : tagList) {
      if (tag.getType().isAdmin()) {
        customerTagList.add(tag);
      }
    }

    if (customerTagList.size() > 1) {
      int cost = AdminConstrain.getTagTypeOrderCost(customerTagList, false);
      if (cost == 0) {
        return true;
      }
    } else {
      if (customerTagList.get(0).isCountryTag()) {
        return false;
      }
      return true;
    }
    return false;
  }
}
