/*
 * Ranks addresses on five levels, from LOWEST with number 1 up to HIGHEST with number 5.
 */
package com.fenvovel.address.common.datatype.address;

public enum AddressPriority {
	LOWEST(1), LOW(2), MEDIUM(3), HIGH(4), HIGHEST(5);

	private final int priority;

	AddressPriority(int level) {
		priority = level;
	}

	public int getPriority() {
		return priority;
	}
}
