/*
 * Builds one AddressRichZipSearcher from the rich-zip area list in ServiceFactory's shared init
 * object, loading it when getInstance first touches the holder class. The searcher is created only
 * when that list has entries.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.search.searchers.AddressRichZipSearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.io.IOException;

import org.apache.commons.collections4.CollectionUtils;

public class AddressRichZipSearcherSingleton extends SingletonWrapper<AddressRichZipSearcher> {
  private AddressRichZipSearcherSingleton() {
  }

  @Override
  protected AddressRichZipSearcher initialize() throws IOException {
    AddressRichZipSearcher searcher = null;

    ServiceFactoryInitializationObject initObject = ServiceFactory.getServiceInitObject();

    // An init object with a null or empty rich-zip list leaves getSingleton returning null,
    // exactly as if there were no init object.
    if(initObject != null && CollectionUtils.isNotEmpty(initObject.getRichZipAreaList())) {
      String adminAddressFile = initObject.getAddressMap().get("ADMIN");

      searcher = new AddressRichZipSearcher(initObject.getRichZipAreaList());

      searcher.initialize();
    }

    return searcher;
  }

  @Override
  protected String getName() {
    return "AddressRichZipSearcher";
  }

  /**
   * The holder class is loaded on the first call, so construction and loading happen then and only
   * once.
   */
  public static AddressRichZipSearcherSingleton getInstance() {
    return LazyHolder.INSTANCE;
  }

  private static class LazyHolder {
    private static final AddressRichZipSearcherSingleton INSTANCE = new AddressRichZipSearcherSingleton();
  }
}
