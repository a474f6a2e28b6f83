/*
 * Carries the outcome of a door-number or door-range check: whether it matched, and the weight of
 * the matching pattern. The identifiers return false with weight 0 for every rejection.
 */
package com.fenvovel.query.knowledge.address.doornumber.extend;

public class DoorMatchedStatus {

	private boolean isMatched;
	private float weight;

	public DoorMatchedStatus(boolean isMatched, float weight) {
		this.isMatched = isMatched;
		this.weight = weight;
	}

	/**
	 * Leaves isMatched false and weight 0, the same values a rejection carries.
	 */
	public DoorMatchedStatus() {
	}

	public boolean isMatched() {
		return isMatched;
	}

	public void setMatched(boolean isMatched) {
		this.isMatched = isMatched;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	@Override
	public String toString() {
		return "DoorMatchedStatus [isMatched=" + isMatched + ", weight=" + weight + "]";
	}
}
