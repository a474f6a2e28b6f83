/*
 * Builds one AddressAdminSearcher from the admin area list in ServiceFactory's shared init object.
 * SingletonWrapper creates and loads it when getInstance first touches the holder class. If no
 * init object is set at that time, the wrapped searcher stays null.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.io.IOException;

public class AddressAdminSearcherSingleton extends SingletonWrapper<AddressAdminSearcher> {
  private AddressAdminSearcherSingleton() {
  }

  @Override
  protected AddressAdminSearcher initialize() throws IOException {
    AddressAdminSearcher searcher = null;

    ServiceFactoryInitializationObject initObject = ServiceFactory.getServiceInitObject();

    // Without an init object nothing is built and getSingleton returns null, so ServiceFactory
    // must hold its init object before the first getInstance call.
    if(initObject != null) {
      searcher = new AddressAdminSearcher(initObject.getAdminAreaList());

      searcher.initialize();
    }

    return searcher;
  }

  @Override
  protected String getName() {
    return "AddressAdminSearcher";
  }

  /**
   * LazyHolder is loaded on the first call, and class initialization runs only once, so the
   * searcher is built once and on first use.
   */
  public static AddressAdminSearcherSingleton getInstance() {
    return LazyHolder.INSTANCE;
  }

  private static class LazyHolder {
    private static final AddressAdminSearcherSingleton INSTANCE = new AddressAdminSearcherSingleton();
  }
}
