/*
 * Builds one AdminDicSearcher over the configured root directory, but only when that directory
 * holds an admin dictionary. Construction and loading run when getInstance first loads the holder
 * class. In every other case the wrapped value stays null.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;
import com.fenvovel.onboard.search.searchers.AdminDicSearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

public class AdminDicSearcherSingleton extends SingletonWrapper<AdminDicSearcher> {


  @Override
  protected AdminDicSearcher initialize() throws Exception {
    AdminDicSearcher adminDicSearcher = null;

    ServiceFactoryInitializationObject initObject = ServiceFactory.getServiceInitObject();

    if(null != initObject) {
      String rootDir = initObject.getRootDir();

      // Both conditions must hold. A null root directory, or one that DicDirectoryHelper finds has
      // no admin dictionary, leaves the result null.
      if(null != rootDir && DicDirectoryHelper.hasAdminDictionary(rootDir)) {
        adminDicSearcher = new AdminDicSearcher(rootDir);

        adminDicSearcher.initialize();
      }
    }

    return adminDicSearcher;
  }

  @Override
  protected String getName() {
    return "AdminDicSearcher";
  }

  /**
   * The holder class is loaded on the first call, so the dictionary is read then and not earlier.
   */
  public static AdminDicSearcherSingleton getInstance() {
    return LazyHolder.INSTANCE;
  }

  private static class LazyHolder {
    private static AdminDicSearcherSingleton INSTANCE = new AdminDicSearcherSingleton();
  }
}
