/*
 * Builds one AreaStreetSearcher from the street area list in ServiceFactory's init object and
 * loads it when getInstance first touches the holder class.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.io.IOException;
import java.util.List;

public class AreaStreetSearcherSingleton extends SingletonWrapper<AreaStreetSearcher> {
  private AreaStreetSearcherSingleton() {
  }

  @Override
  protected AreaStreetSearcher initialize() throws IOException {
    // A missing init object throws at this call. SingletonWrapper.doInit then records the failure
    // and getSingleton returns null.
    List list = ServiceFactory.getServiceInitObject().getStreetAreaList();

    AreaStreetSearcher addStreetSearcher = new AreaStreetSearcher(list);

    addStreetSearcher.initialize();

    return addStreetSearcher;
  }

  @Override
  protected String getName() {
    return "StreetSearcher";
  }

  public static AreaStreetSearcherSingleton getInstance() {
    return LazyHolder.INSTANCE;
  }

  private static class LazyHolder {
    private static final AreaStreetSearcherSingleton INSTANCE = new AreaStreetSearcherSingleton();
  }
}
