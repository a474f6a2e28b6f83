/*
 * Pairs an exact regex with a fuzzy regex for one door-number form. MatchedDoorNumber splits its
 * input with the fuzzy regex and, when re-splitting another door, tries the exact one first.
 * Equality and hashing cover both regexes, and two null values count as equal.
 */
package com.fenvovel.query.knowledge.address.doornumber;

public class FuzzyPattern {
	private DoorNumberRegex exactPattern;
	private DoorNumberRegex fuzzyPattern;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((exactPattern == null) ? 0 : exactPattern.hashCode());
		result = prime * result + ((fuzzyPattern == null) ? 0 : fuzzyPattern.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FuzzyPattern other = (FuzzyPattern) obj;
		if (exactPattern == null) {
			if (other.exactPattern != null)
				return false;
		} else if (!exactPattern.equals(other.exactPattern))
			return false;
		if (fuzzyPattern == null) {
			if (other.fuzzyPattern != null)
				return false;
		} else if (!fuzzyPattern.equals(other.fuzzyPattern))
			return false;
		return true;
	}


	/**
	 * Null arguments are fine for equals and hashCode, but MatchedDoorNumber calls methods on both
	 * regexes, so it needs them non-null.
	 */
	public FuzzyPattern(DoorNumberRegex exactPattern, DoorNumberRegex fuzzyPattern) {
		this.exactPattern = exactPattern;
		this.fuzzyPattern = fuzzyPattern;
	}
	
	public DoorNumberRegex getExactPattern() {
		return exactPattern;
	}
	
	public DoorNumberRegex getFuzzyPattern() {
		return fuzzyPattern;
	}
}
