/*
 * Holds a category ID and an inclusive rank range, set only in the constructor; the range may be
 * IntegerIncRange.NA.
 */
package com.fenvovel.onboard.search.autosuggest.util;

public class CategoryIDBoostRange {

	private int catID;
	private IntegerIncRange range;

	public CategoryIDBoostRange(int catID, IntegerIncRange range) {
		this.catID = catID;
		this.range = range;

	}

	public int getCatID() {
		return catID;
	}

	public IntegerIncRange getRange() {
		return range;
	}

}
