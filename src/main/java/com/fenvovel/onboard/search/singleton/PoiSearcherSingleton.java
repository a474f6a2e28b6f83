/*
 * Builds and loads one POISearcher from ServiceFactory's init object when getInstance first
 * touches the holder class. Before the searcher is built, it loads optional volatile attribute
 * definitions into PoiIndexSchema. After loading, it applies the hot-update place exclude list.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.index.places.poi.PoiIndexSchema;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PoiSearcherSingleton extends SingletonWrapper<POISearcher> {
  private PoiSearcherSingleton() {
  }

  @Override
  protected POISearcher initialize() throws IOException {
    POISearcher searcher = null;

    ServiceFactoryInitializationObject initObject = ServiceFactory.getServiceInitObject();

    if(initObject != null) {
      // The file looked up is rootDir/poi/volatile_attribute.definition. When it is absent, the
      // schema step is skipped and the searcher is still built.
      final File file = new File(new File(initObject.getRootDir(),"poi"), "volatile_attribute.definition");
      if(file.isFile()) {
        // This runs before the POISearcher is constructed, so the volatile definitions are already
        // in PoiIndexSchema when the searcher initializes.
        PoiIndexSchema.initializeVolatile(new BufferedInputStream(new FileInputStream(file)));
      }
      searcher = new POISearcher(initObject);

      searcher.initialize();

      // The exclude list is set only after initialize has completed.
      searcher.setPoiExcludeList(initObject.getHotUpdatePlaceExcludeList());
    }

    return searcher;
  }

  @Override
  protected String getName() {
    return "POISearcher";
  }

  public static PoiSearcherSingleton getInstance() {
    return LazyHolder.INSTANCE;
  }

  private static class LazyHolder {
    private static final PoiSearcherSingleton INSTANCE = new PoiSearcherSingleton();
  }
}
