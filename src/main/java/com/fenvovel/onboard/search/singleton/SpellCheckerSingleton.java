/*
 * Builds one SpellCheckSearcher over the spell-check index path from ServiceFactory's init object
 * and loads it once, when getInstance first touches the holder class. Without an init object the
 * wrapped searcher is null.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.searchers.SpellCheckSearcher;

import java.io.File;
import java.io.IOException;

public class SpellCheckerSingleton extends SingletonWrapper<SpellCheckSearcher> {
  private SpellCheckerSingleton() {
  }

  @Override
  protected SpellCheckSearcher initialize() throws IOException {
    SpellCheckSearcher searcher = null;

    ServiceFactoryInitializationObject initObject = ServiceFactory.getServiceInitObject();

    if(initObject != null){
      // An IOException from initialize is caught by SingletonWrapper.doInit, and getSingleton then
      // returns null.
      searcher = new SpellCheckSearcher(new File(initObject.getSpellCheckIndexPath()));

      searcher.initialize();
    }
    return searcher;
  }

  /**
   * The holder class is loaded on the first call, so the index is opened then.
   */
  public static SpellCheckerSingleton getInstance() {
    return LazyHolder.INSTANCE;
  }

  @Override
  protected String getName() {
    return "SpellCheckSearcher";
  }

  private static class LazyHolder {
    private static final SpellCheckerSingleton INSTANCE = new SpellCheckerSingleton();
  }
}
