package com.fenvovel.search.knowledge.datatype;

/**
 * To specify string for drop the type of road. e.g. G rarely dropped , B is
 * opposite etc.
 */
public enum StreetDropType {
	/**
	 * ALWAYS is declared last, so ordinal order is not frequency order.
	 */
	FREQUENTLY, RARELY, NEVER, NO_INFO, ALWAYS
}
