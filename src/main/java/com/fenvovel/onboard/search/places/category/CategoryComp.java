/*
 * Orders place categories by ascending display sequence; a tie returns -1, so no two ever compare
 * as equal.
 */
package com.fenvovel.onboard.search.places.category;

import java.util.Comparator;

public class CategoryComp implements Comparator<PlaceCategory> {
  @Override
  public int compare(PlaceCategory c1, PlaceCategory c2) {
    if (c1.getDisplaySeq() > c2.getDisplaySeq()) {
      return 1;
    } else {
      return -1;
    }
  }
}
