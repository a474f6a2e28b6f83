/*
 * Provides one SiriusSearcher, loaded with data only when the init object names a Sirius
 * directory. The searcher is built when getInstance first loads the holder class. Without that
 * directory, the wrapper holds a searcher created with a null File rather than null.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.searchers.SiriusSearcher;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class SirusSearcherSingleton extends SingletonWrapper<SiriusSearcher> {
  private SirusSearcherSingleton() {
  }

  @Override
  protected SiriusSearcher initialize() {
    // This default is returned when there is no init object or the directory string is null or
    // empty.
    SiriusSearcher siriusSearcher = new SiriusSearcher(null);
    ServiceFactoryInitializationObject initObject = ServiceFactory.getServiceInitObject();

    if(initObject != null) {
      String siriusDir = initObject.getSiriusDir();
      // StringUtils.isNotEmpty rejects both null and "", so either value keeps the default
      // searcher.
      if(StringUtils.isNotEmpty(siriusDir)) {
        // This opens a nested timing section, inside the one doInit opened, that covers only the
        // data-backed construction and load.
        STimer.push("init SiriusSearcher with data");
        siriusSearcher = new SiriusSearcher(new File(siriusDir));
        siriusSearcher.initialize();
        STimer.pop();
      }
    }

    return siriusSearcher;
  }

  public static SirusSearcherSingleton getInstance() {
    return LazyHolder.INSTANCE;
  }

  @Override
  protected String getName() {
    return "SiriusSearcher";
  }

  private static class LazyHolder {
    private static final SirusSearcherSingleton INSTANCE = new SirusSearcherSingleton();
  }
}
