/*
 * Wraps a string-to-string-list map; only a getter is declared, so nothing in this class fills it.
 */
package com.fenvovel.onboard.index.address.utils;

import java.util.List;
import java.util.Map;

public class AdminMappingBean {

  private Map<String, List<String>> adminMap;

  public Map<String, List<String>> getAdminMap() {
    return adminMap;
  }
}
