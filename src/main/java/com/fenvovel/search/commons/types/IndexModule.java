/*
 * Lists the index modules and resolves one from a string equal to its constant name or its
 * lowercase name, ignoring case; anything else, including null, gives null.
 */
package com.fenvovel.search.commons.types;

public enum IndexModule {

  ADDRESS("address"),
  KNOWLEDGE("knowledge"),
  POI("poi"),
  MODEL("model"),
  MISC("misc");

  private String name;

  private IndexModule(String name) {
    this.name = name;
  }

  public static IndexModule get(String name) {
    IndexModule[] modules = values();

    for (IndexModule module : modules) {
      if (module.name().equalsIgnoreCase(name) || module.name.equalsIgnoreCase(name)) {
        return module;
      }
    }

    return null;
  }

  public String getName() {
    return this.name;
  }
}
