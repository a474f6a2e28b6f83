package com.fenvovel.onboard.commons.utils;

import org.apache.commons.lang.StringUtils;

public class StringFuncs {

  /**
   * @return similarity as a fraction between 0 and 1
   */
  public static double similarityInPercentage(String string1, String string2) {

    if (string1 == null || string2 == null) {
      return 0;
    }

    String longerString = string1;
    String shorterString = string2;
    if (string1.length() < string2.length()) {
      // If the string1 is shorter than string2, swap them.
      longerString = string2;
      shorterString = string1;
    }

    longerString = longerString.toLowerCase();
    shorterString = shorterString.toLowerCase();

    int longerStringLength = longerString.length();
    if (longerStringLength == 0) {
      // both are 0 length, 100% similar
      return 1.0;
    } /* both strings are zero length */

    int editDistance = StringUtils.getLevenshteinDistance(longerString,
        shorterString);
    // The result stays in [0, 1] because the edit distance never exceeds the longer length.
    return (longerStringLength - editDistance) / (double) longerStringLength;

  }

  public static boolean hasQueryTermNumeric(String query) {
    if (StringUtils.isBlank(query)) {
      return false;
    }
    // matches must cover the whole string, hence the ".*" around the digit.
    return query.matches(".*\\d.*");
  }

  /**
   * Only a space ends the first term. "12 main" gives true and "12a main" gives false.
   */
  public static boolean isFirstQueryTermNumeric(String query) {
    if (StringUtils.isBlank(query)) {
      return false;
    }

    query = query.trim();
    int firstIndex = query.indexOf(" ");
    // now there's no other blank character in query, such as \t. so below
    // just handles blank.
    String firstTerm = query.substring(0, firstIndex < 0 ? query.length()
        : firstIndex);
    if (StringUtils.isNumeric(firstTerm)) {
      return true;
    } else {
      return false;
    }
  }

  public static String getFirstQueryTermNumeric(String query) {
    // For example, "apt 12b 34" gives "12". A null query throws.
    String result = query.replaceFirst(".*?(\\d+).*", "$1");
    // without any digit the query comes back unchanged
    if (StringUtils.isNotBlank(result) && StringUtils.isNumeric(result)) {
      return result;
    } else {
      return null;
    }
  }

  /**
   * A tab between words does not count as a separator.
   */
  public static boolean hasMultiTerms(String query) {
    if (StringUtils.isBlank(query)) {
      return false;
    }
    query = query.trim();
    // no other space charaters in query.
    return query.indexOf(" ") >= 0;
  }
}
