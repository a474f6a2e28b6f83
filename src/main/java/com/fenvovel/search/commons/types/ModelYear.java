/*
 * Lists model years with dotted names such as "my17.75"; parse matches the dotted name or the
 * constant name, ignoring case, so "MY18_5" and "my18.5" both give MY18_5, and gives null
 * otherwise.
 */
package com.fenvovel.search.commons.types;

import org.apache.commons.lang.StringUtils;

public enum ModelYear {

  MY17("my17"),
  MY17_75("my17.75"),
  MY18("my18"),
  MY18_5("my18.5"),
  MY19("my19"),
  MY20("my20"),
  MY21("my21");

  private String name;

  private ModelYear(String name) {
    this.name = name;
  }

  public static ModelYear parse(String yearStr) {
    if (StringUtils.isEmpty(yearStr)) {
      return null;
    }

    for (ModelYear year : ModelYear.values()) {
      if (yearStr.equalsIgnoreCase(year.name) || yearStr.equalsIgnoreCase(year.name())) {
        return year;
      }
    }

    return null;
  }

  public String getName() {
    return name;
  }
}
