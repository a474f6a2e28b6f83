/*
 * Resolves ACCountry values from a state name or a geocode through the admin searcher, from folder
 * names under an index root, or from a collection of strings. Names that ACCountry.parse does not
 * recognize are dropped without a report, so a result can be shorter than its input.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public final class CountryHelper {
  public static List<ACCountry> getCountryByState(String stateName) {
    return SearcherFactory.getAdminSearcher().getCountriesByState(stateName);
  }

  public static List<ACCountry> getCountryList(GeoCode geoCode) {
    // A null geoCode and an empty search result both give null rather than an empty list, so
    // callers must check for null.
    if (geoCode == null) {
      return null;
    }
    Collection<ACCountry> acCountries = SearcherFactory.getAdminSearcher()
                                                       .getNearByCountries(geoCode);
    if (CollectionUtils.isEmpty(acCountries)) {
      return null;
    }
    // Copies the searcher's collection into a fixed-size list in its iteration order.
    return Arrays.asList(acCountries.toArray(new ACCountry[0]));
  }

  /**
   * Get countries from specific index path.
   * 
   * @param indexPath : index root directory
   * @return countries
   */
  public static List<ACCountry> getCountriesByIndexPath(String indexPath) {
    List<ACCountry> countries = new ArrayList<ACCountry>();
    File mainPath = new File(indexPath);
    // A missing path and a plain file are rejected with separate RuntimeException messages.
    if (!mainPath.exists()) {
      throw new RuntimeException("Please pass the valid index path.");
    }
    if (!mainPath.isDirectory()) {
      throw new RuntimeException("The file is not a directory.");
    }
    // Every entry, file or folder, is tried and those whose names do not parse are skipped; the
    // order follows listFiles, which is unspecified.
    File[] files = mainPath.listFiles();
    for (File f : files) {
      // ACCountry.parse() is used to validate the name of folder.
      ACCountry country = ACCountry.parse(f.getName());
      if (country != null) {
        countries.add(country);
      }
    }
    return countries;
  }

  public static List<ACCountry> getACCountries(Collection<String> countries) {
    List<ACCountry> acCountries = new ArrayList<ACCountry>();
    // Duplicates in the input are kept, and names that do not parse are skipped.
    for (String country : countries) {
      ACCountry acCountry = ACCountry.parse(country);
      if (acCountry != null) {
        acCountries.add(acCountry);
      }
    }
    return acCountries;
  }
}
