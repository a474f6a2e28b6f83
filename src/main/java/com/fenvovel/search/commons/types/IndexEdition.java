/*
 * Names the two index editions, each with a lowercase name, and resolves an edition from a string
 * that matches either that name or the constant name, ignoring case.
 */
package com.fenvovel.search.commons.types;

import org.apache.commons.lang.StringUtils;

public enum IndexEdition {
  STANDARD("standard"),
  ESSENTIAL("essential");

  private String name;

  private IndexEdition(String indexType) {
    this.name = indexType;
  }

  /**
   * Both "Essential" and "ESSENTIAL" give ESSENTIAL; null, empty or unmatched input gives null
   * rather than throwing.
   */
  public static IndexEdition parse(String editionType) {
    if (StringUtils.isEmpty(editionType)) {
      return null;
    }
    for (IndexEdition edition : IndexEdition.values()) {
      if (editionType.equalsIgnoreCase(edition.name)
          || editionType.equalsIgnoreCase(edition.name())) {
        return edition;
      }
    }
    return null;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }
}
