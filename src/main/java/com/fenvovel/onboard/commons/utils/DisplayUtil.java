/*
 * Formats names for display: splitting on a set of characters, and rewriting each word so only its
 * first capital stays upper case.
 */
package com.fenvovel.onboard.commons.utils;

import org.apache.commons.lang.StringUtils;

public class DisplayUtil {
  public static String[] splitNameByChars(String name, String splitChars) {

    return StringUtils.split(name, splitChars);

  }

  public static String camelCase(String name) {
    if (name == null || name.isEmpty()) {
      return name;
    }
    int i = 0;
    for (; i < name.length(); i++) {
      if (!Character.isUpperCase(name.charAt(i)))
        break;
    }
    // A name that starts with at most two capitals and then a digit, or a '-' or space followed by
    // a digit, is returned unchanged; for example "A1", "NY 5" and "5th". Everything else,
    // including an all-capital name, is recased.
    if (i > 2 || i >= name.length()
        || !(Character.isDigit(name.charAt(i)) || (i + 1 < name.length() && (name.charAt(i) == '-' || name.charAt(i) == ' ') && Character.isDigit(name.charAt(i + 1))))) {
      boolean cameled = true;
      StringBuffer sb = new StringBuffer();
      // The first capital after a space, comma or hyphen is kept and later capitals in that word
      // are lowered: "NEW YORK-CITY" becomes "New York-City".
      for (i = 0; i < name.length(); i++) {
        if (isSplitChar(name.charAt(i))) {
          sb.append(name.charAt(i));
          cameled = true;
        } else if (cameled && Character.isUpperCase(name.charAt(i))) {
          cameled = false;
          sb.append(name.charAt(i));
        } else if (!cameled && Character.isUpperCase(name.charAt(i))) {
          sb.append(Character.toLowerCase(name.charAt(i)));
        } else {
          sb.append(name.charAt(i));
        }
      }
      return sb.toString();
    } else {
      return name;
    }
  }

  public static boolean isSplitChar(char c) {
    return c == ' ' || c == ',' || c == '-';
  }
}
