/*
 * Builds a Locale from a string split on "-" or "_", and reads its language.
 */
package com.fenvovel.search.commons.util;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class LocaleUtil {

  /**
   * Parse and create locale info.
   */
  public static Locale getLocale(String localeString) {
    if (StringUtils.isEmpty(localeString)) {
      return null;
    }

    // Splitting drops trailing empty parts, so an all-separator string such as "_" yields no parts
    // and null.
    String[] split = localeString.replaceAll("-", "_").split("_");

    if (split.length < 1) {
      return null;
    }

    String language = "";
    String country = "";
    String variant = "";
    if (split.length == 1) {
      language = split[0];
    } else if (split.length == 2) {
      language = split[0];
      country = split[1];
    } else if (split.length == 3) {
      language = split[0];
      variant = split[1];
      country = split[2];
    }

    return new Locale(StringUtils.lowerCase(language), StringUtils.upperCase(country), variant);
  }

  public static String getLanguage(String localeString) {
    Locale locale = getLocale(localeString);
    if (locale != null) {
      return locale.getLanguage();
    }
    return null;
  }

}
