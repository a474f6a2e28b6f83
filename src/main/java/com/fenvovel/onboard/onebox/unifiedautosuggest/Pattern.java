/*
 * Grades a match pattern in ten tiers whose scores fall from 5 by halves to 0 for NoResult; better
 * and betterOrEquals compare those scores and treat a null other as beaten.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

public enum Pattern {
	Tier0(5), Tier1(4.5f), Tier2(4), Tier3(3.5f), Tier4(3), Tier5(2.5f), Tier6(2), Tier7(1.5f), Tier8(1), NoResult(0);

	private float score;

	public float getScore() {
		return this.score;
	}

	private Pattern(float d) {
		this.score = d;
	}

	public boolean better(Pattern other) {
		if (other == null) {
			return true;
		}

		return this.score > other.score ? true : false;
	}

	public boolean betterOrEquals(Pattern other) {
		if (other == null) {
			return true;
		}

		return this.score >= other.score ? true : false;
	}

}
