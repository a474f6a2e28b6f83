/*
 * Builds one CategorySearcher over the category index path from ServiceFactory's init object and
 * loads it once, when getInstance first touches the holder class. Without an init object the
 * wrapped searcher is null.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.io.File;
import java.io.IOException;

public class CategorySearcherSingleton extends SingletonWrapper<CategorySearcher> {

  private CategorySearcherSingleton() {
  }

  @Override
  protected CategorySearcher initialize() throws IOException {

    CategorySearcher searcher = null;

    ServiceFactoryInitializationObject initObject = ServiceFactory.getServiceInitObject();

    if(initObject != null) {
      // The index path is wrapped in a File. An IOException from initialize is caught by
      // SingletonWrapper.doInit, and getSingleton then returns null.
      searcher = new CategorySearcher(new File(initObject.getCategoryIndexPath()));

      searcher.initialize();
    }

    return searcher;
  }

  @Override
  protected String getName() {
    return "CategorySearcher";
  }

  public static CategorySearcherSingleton getInstance() {
    return LazyHolder.INSTANCE;
  }

  private static class LazyHolder {
    private static final CategorySearcherSingleton INSTANCE = new CategorySearcherSingleton();
  }
}
