/*
 * Builds one ChainSearcher over the chain index path from ServiceFactory's init object and loads
 * it once, when getInstance first touches the holder class. Without an init object the wrapped
 * searcher is null.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.io.File;

public class ChainSearcherSingleton extends SingletonWrapper<ChainSearcher> {
  private ChainSearcherSingleton() {
  }

  @Override
  protected ChainSearcher initialize() throws Exception {
    ChainSearcher searcher = null;
    ServiceFactoryInitializationObject initObject = ServiceFactory.getServiceInitObject();

    if(initObject != null) {
      // If construction or initialize throws, SingletonWrapper.doInit catches it and the singleton
      // stays null.
      searcher = new ChainSearcher(new File(initObject.getChainIndexPath()));

      searcher.initialize();
    }

    return searcher;
  }

  @Override
  protected String getName() {
    return "ChainSearcher";
  }

  public static ChainSearcherSingleton getInstance() {
    return LazyHolder.INSTANCE;
  }

  private static class LazyHolder {
    private static final ChainSearcherSingleton INSTANCE = new ChainSearcherSingleton();
  }
}
