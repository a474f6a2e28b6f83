/*
 * Maps environment strings to PROD or TEST by prefix and keeps one process-wide current
 * environment that updateEnv sets and getCurrentEnv reads.
 */
package com.fenvovel.search.commons.types;

import java.util.Locale;

public enum IndexEnvironment {

  PROD("prod"),

  TEST("test");

  private String name;
  /**
   * Null until updateEnv is first called.
   */
  private static IndexEnvironment currentEnv = null;

  private IndexEnvironment(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Matches on a prefix of the lowercased input, so "Production" gives PROD and "testing" gives
   * TEST; no match gives null, and name must not be null.
   */
  public static IndexEnvironment get(String name) {
    IndexEnvironment[] environments = values();

    for (IndexEnvironment module : environments) {
      if (name.toLowerCase(Locale.ROOT).startsWith(module.getName())) {
        return module;
      }
    }

    return null;
  }

  /**
   * An unmatched name stores null.
   */
  public static synchronized void updateEnv(String env) {
    currentEnv = get(env);
  }

  public static IndexEnvironment getCurrentEnv() {
    return currentEnv;
  }
}
