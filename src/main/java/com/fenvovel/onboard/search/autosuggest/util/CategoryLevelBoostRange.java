/*
 * Pairs a BoostLevel with the inclusive rank range it covers; the config keeps a list of these per
 * category and returns the level of the first range containing a rank.
 */
package com.fenvovel.onboard.search.autosuggest.util;

public class CategoryLevelBoostRange {
	private BoostLevel level;
	private IntegerIncRange range;

	public CategoryLevelBoostRange(BoostLevel level, IntegerIncRange range) {
		this.level = level;
		this.range = range;

	}

	public BoostLevel getLevel() {
		return level;
	}

	public IntegerIncRange getRange() {
		return range;
	}

}
