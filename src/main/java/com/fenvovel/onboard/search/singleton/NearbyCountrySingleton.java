/*
 * Works out the list of countries near the configured initial location and caches it as the
 * singleton value. It asks the admin searcher from SearcherFactory for those countries, and if
 * that yields nothing it falls back to one country chosen by the active region. The list is built
 * once, when getInstance first loads the holder class.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class NearbyCountrySingleton extends SingletonWrapper<List<ACCountry>> {

  private NearbyCountrySingleton() {
  }

  @Override
  protected List<ACCountry> initialize() throws IOException {
    List<ACCountry> countryList = new ArrayList<>();

    ServiceFactoryInitializationObject initObject = ServiceFactory.getServiceInitObject();

    // The init object is used without a null check. If it is missing, the exception is caught in
    // SingletonWrapper.doInit and the singleton becomes null, not an empty list.
    GeoCode initLoc = initObject.getInitLoc();

    // This depends on the admin searcher being available from SearcherFactory while the holder
    // class is being initialized.
    Collection<ACCountry> nearByCountry = SearcherFactory.getAdminSearcher().getNearByCountries(initLoc);

    if(CollectionUtils.isNotEmpty(nearByCountry)) {
      countryList.addAll(nearByCountry);
    } else {
      // The regions are checked in order NA, CN, then KR. For example, an empty lookup under
      // Region.CN yields a list holding only CHINA. Any other region leaves the list empty.
      if(Region.is(Region.NA)) {
        countryList.add(ACCountry.US);
      } else if(Region.is(Region.CN)) {
        countryList.add(ACCountry.CHINA);
      } else if(Region.is(Region.KR)) {
        countryList.add(ACCountry.SOUTH_KOREA);
      }
    }

    return countryList;
  }

  @Override
  protected String getName() {
    return "NearbyCountry";
  }

  public static NearbyCountrySingleton getInstance() {
    return LazyHolder.INSTANCE;
  }

  private static class LazyHolder {
    private static final NearbyCountrySingleton INSTANCE = new NearbyCountrySingleton();
  }
}
