/*
 * Base for the lazily built search singletons: the constructor calls doInit, which times the
 * subclass's initialize under an STimer section named from getName. Any exception is turned into a
 * null value, which getSingleton then returns.
 */
package com.fenvovel.onboard.search.singleton;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;

public abstract class SingletonWrapper<T> {

  protected T singleton;

  protected SingletonWrapper() {
    // This runs inside the constructor, so a subclass's initialize executes before that subclass's
    // own constructor body.
    singleton = doInit();
  }

  protected T doInit() {
    T t = null;
    STimer.push("Init" + getName());
    try {
      t = initialize();
    } catch(Exception e) {
      e.printStackTrace();
      STimer.error("Init" + getName() + "Failure", e.getMessage());
    } finally {
      // Placed in finally so the timer section pushed above is always closed, even on failure.
      STimer.pop();
    }

    return t;
  }

  protected abstract T initialize() throws Exception;

  protected abstract String getName();

  public T getSingleton() {
    return singleton;
  }
}
