/*
 * Frequency levels, with NO_INFO used when no level is known.
 */
package com.fenvovel.search.knowledge.datatype;

public enum StreetDropType {
	FREQUENTLY,
	RARELY,
	NEVER,
	NO_INFO
}
