/*
 * Holds a door value and an optional indicator for it as plain mutable fields. The single-argument
 * constructor leaves the indicator null, so callers reading it must handle that case.
 */
package com.fenvovel.query.knowledge.address.doornumber;

public class NormalizeDoor {
	private String doorIndicator;
	private String door;

	public NormalizeDoor(String doorIndiactor, String door) {
		this.doorIndicator = doorIndiactor;
		this.door = door;
	}

	public NormalizeDoor(String door) {
		this.door = door;
	}

	public String getDoorIndicator() {
		return doorIndicator;
	}

	public void setDoorIndicator(String doorIndicator) {
		this.doorIndicator = doorIndicator;
	}

	public String getDoor() {
		return door;
	}

	public void setDoor(String door) {
		this.door = door;
	}

	@Override
	public String toString() {
		return "NormalizeDoor [doorIndicator=" + doorIndicator + ", door=" + door + "]";
	}
}
