/*
 * Static checks that read global state: nearby countries from the admin searcher, whether the CN
 * region applies together with a given carrier name, and the configured program name from the
 * index meta-info service.
 */
package com.fenvovel.query.knowledge.queryidentifier;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

public class QueryIdentifierHelper {
  /**
   * Returns the countries near the given location, as reported by the admin searcher.
   */
  public static Collection<ACCountry> getNearbyCountry(GeoCode location) {
    return SearcherFactory.getAdminSearcher().getNearByCountries(location);
  }

  public static boolean isSZMSearch(Collection<String> carrierNames) {
    // True only in the CN region when the collection contains the exact, case-sensitive name; a
    // null or empty collection gives false.
    return Region.is(Region.CN)
        && CollectionUtils.isNotEmpty(carrierNames)
        && carrierNames.contains("SZM");
  }

  public static boolean isCHISearch(Collection<String> carrierNames) {
    return Region.is(Region.CN)
        && CollectionUtils.isNotEmpty(carrierNames)
        && carrierNames.contains("CHI");
  }

  public static boolean isFord() {
    // Compared ignoring case, and the program is read from the service on every call.
    return ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford");
  }

  public static boolean isDenali() {
    return ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("denali");
  }
}
