/*
 * Address token labels, each printed as a one-character symbol by toString, e.g. STREET prints
 * "S". START and END have weight 0 and every other tag has weight 1.
 */
package com.fenvovel.address.common.datatype;

public enum Tag {

	START("B", 0),
	UNIT_NAME("U", 1),
	DOOR("D", 1),
	STREET("S", 1),
	L7("7", 1),
	L6("6", 1),
	L5("5", 1),
	L4("4", 1),
	L3("3", 1),
	L2("2", 1),
	POSTAL_CODE("P", 1),
	COUNTRY("C", 1),
	XSTREET_MARK("X", 1),
	UN("?", 1),
	END("E", 0);
	private String symbol;
	private int weight;

	private Tag(String symbol, int weight) {
		this.symbol = symbol;
		this.weight = weight;

	}

	@Override
	public String toString() {
		return this.symbol;
	}

	public int getWeight() {
		return weight;
	}
}
