/*
 * Lists programs, each with a config id, and parses a name by uppercasing it for valueOf.
 */
package com.fenvovel.search.commons.types;

public enum Program {
  DENALI("denali"),
  FORD("ford"),
  FACTUAL("factual"),
  YANGZI("yangzi"),

  RHINE("rhine"),
  INTERNAL("internal");

  private Program(String configId) {
    this.configId = configId;
  }

  private String configId;

  public String getConfigId() {
    return configId;
  }

  /**
   * Unknown names throw IllegalArgumentException and a null name throws NullPointerException
   * rather than returning null.
   */
  public static Program parse(String programName) {
    programName = programName.toUpperCase();
    return Program.valueOf(programName);
  }
}
