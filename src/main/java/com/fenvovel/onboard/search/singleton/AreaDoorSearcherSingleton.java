/*
 * Builds one AreaDoorSearcher from the door area list in ServiceFactory's init object and loads it
 * when getInstance first touches the holder class.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.search.searchers.AreaDoorSearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.List;

public class AreaDoorSearcherSingleton extends SingletonWrapper<AreaDoorSearcher> {

  protected AreaDoorSearcher initialize() throws Exception {
    // There is no null check here. A missing init object throws, and SingletonWrapper.doInit
    // catches the exception, records it, and leaves the singleton null.
    List list = ServiceFactory.getServiceInitObject().getDoorAreaList();
    AreaDoorSearcher addressPointSearcher = new AreaDoorSearcher(list);
    addressPointSearcher.initialize();
    return addressPointSearcher;
  }

  protected String getName() {
    return "AddressPointSearcher";
  }

  public static AreaDoorSearcherSingleton getInstance() {
    return AreaDoorSearcherSingleton.LazyHolder.INSTANCE;
  }

  private static class LazyHolder {
    private static final AreaDoorSearcherSingleton INSTANCE = new AreaDoorSearcherSingleton();
  }
}
