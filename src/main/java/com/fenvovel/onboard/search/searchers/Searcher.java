/*
 * Declares the lifecycle every searcher implements: initialize, release, and a version string
 * getter.
 */
package com.fenvovel.onboard.search.searchers;

public interface Searcher {

  public void initialize() throws Exception;

  public void release() throws Exception;

  public String getVersion();
}
