/*
 * Builds one PoiDicSearcher over the configured root directory, but only when DicDirectoryHelper
 * finds a POI dictionary there. Construction runs when getInstance first loads the holder class.
 * Otherwise the wrapped searcher stays null.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;
import com.fenvovel.onboard.search.searchers.PoiDicSearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

public class PoiDicSearcherSingleton extends SingletonWrapper<PoiDicSearcher> {

  @Override
  protected PoiDicSearcher initialize() throws Exception {
    PoiDicSearcher poiDicSearcher = null;

    ServiceFactoryInitializationObject initObject = ServiceFactory.getServiceInitObject();

    if(null != initObject) {
      String rootDir = initObject.getRootDir();

      // A null root directory, or one without a POI dictionary, skips construction, so
      // getSingleton returns null.
      if(null != rootDir && DicDirectoryHelper.hasPoiDictionary(rootDir)) {
        poiDicSearcher = new PoiDicSearcher(rootDir);

        poiDicSearcher.initialize();
      }
    }

    return poiDicSearcher;
  }

  @Override
  protected String getName() {
    return "AdminDicSearcher";
  }

  /**
   * The holder class is loaded on the first call, so the dictionary is loaded then and only once.
   */
  public static PoiDicSearcherSingleton getInstance() {
    return LazyHolder.INSTANCE;
  }

  private static class LazyHolder {
    private static PoiDicSearcherSingleton INSTANCE = new PoiDicSearcherSingleton();
  }
}
