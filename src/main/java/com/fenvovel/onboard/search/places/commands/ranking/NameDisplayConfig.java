/*
 * Reports a fixed false for whether display names use the query match.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

public class NameDisplayConfig
{
  public static boolean useQueryMatchForDisplay() {
    return false;
  }
}
