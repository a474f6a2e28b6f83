/*
 * Builds one StreetDicSearcher over the configured root directory, but only when
 * DicDirectoryHelper finds a street dictionary there. Construction runs when getInstance first
 * loads the holder class. In every other case the wrapped searcher stays null.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.searchers.StreetDicSearcher;

public class StreetDIcSearcherSingleton extends SingletonWrapper<StreetDicSearcher> {

  @Override
  protected StreetDicSearcher initialize() throws Exception {
    StreetDicSearcher streetDicSearcher = null;

    ServiceFactoryInitializationObject initObject = ServiceFactory.getServiceInitObject();

    if(null != initObject) {
      String rootDir = initObject.getRootDir();

      // A null root directory, or one without a street dictionary, skips construction and leaves
      // the result null.
      if(null != rootDir && DicDirectoryHelper.hasStreetDictionary(rootDir)) {
        streetDicSearcher = new StreetDicSearcher(rootDir);

        streetDicSearcher.initialize();
      }
    }

    return streetDicSearcher;
  }

  /**
   * The holder class is loaded on the first call, so the street dictionary is read then and only
   * once.
   */
  public static StreetDIcSearcherSingleton getInstance() {
    return LazyHolder.INSTANCE;
  }

  @Override
  protected String getName() {
    return "StreetDicSearcher";
  }

  private static class LazyHolder {
    private static StreetDIcSearcherSingleton INSTANCE = new StreetDIcSearcherSingleton();
  }
}
