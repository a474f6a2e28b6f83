/*
 * Pairs a door pattern string with its weight. The identifiers compare a formatted input against
 * the string, ignoring case, and report this weight when it matches.
 */
package com.fenvovel.query.knowledge.address.doornumber.extend;

public class ExtendDoorPattern {

	private String doorPattern;
	private float weight;

	public ExtendDoorPattern(String doorPattern, float weight) {
		this.doorPattern = doorPattern;
		this.weight = weight;
	}
	
	/**
	 * The pattern stays null and the weight 0 until the setters run.
	 */
	public ExtendDoorPattern() {
		
	}

	public String getDoorPattern() {
		return doorPattern;
	}

	public void setDoorPattern(String doorPattern) {
		this.doorPattern = doorPattern;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}
	
	
	@Override
	public String toString() {
		return "PatternPair [doorPattern=" + doorPattern + ", weight=" + weight + "]";
	}
}
