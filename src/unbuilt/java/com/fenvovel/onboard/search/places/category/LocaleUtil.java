/*
 * Lowercases a locale string and cuts off its last dash- or underscore-separated part, so "en-US"
 * becomes "en"; null returns null.
 */
package com.fenvovel.onboard.search.places.category;

public class LocaleUtil {
  public static String getLanguage(String locale) {
    if (locale == null)
      return locale;
    locale = locale.toLowerCase();

    int dashIndex = locale.lastIndexOf("-");
    if (dashIndex < 0)
      dashIndex = locale.lastIndexOf("_");
    if (dashIndex > 0) {
      return locale.substring(0, dashIndex);
    }
    return locale;
  }
}
