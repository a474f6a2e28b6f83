/*
 * Builds one DoorSearcher from the address map in ServiceFactory's init object and loads it once,
 * when getInstance first touches the holder class.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.search.searchers.DoorSearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.Map;

public class DoorSearcherSingleton extends SingletonWrapper<DoorSearcher> {

  protected DoorSearcher initialize() throws Exception {
    // There is no null check on the init object. A failure here is caught by
    // SingletonWrapper.doInit and leaves the singleton null.
    Map addressMapping = ServiceFactory.getServiceInitObject().getAddressMap();
    DoorSearcher addressPointSearcher = new DoorSearcher(addressMapping);
    addressPointSearcher.initialize();
    return addressPointSearcher;
  }

  protected String getName() {
    return "AddressPointSearcher";
  }

  public static DoorSearcherSingleton getInstance() {
    return DoorSearcherSingleton.LazyHolder.INSTANCE;
  }

  private static class LazyHolder {
    private static final DoorSearcherSingleton INSTANCE = new DoorSearcherSingleton();
  }
}
