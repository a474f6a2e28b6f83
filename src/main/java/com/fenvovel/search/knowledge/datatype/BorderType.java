package com.fenvovel.search.knowledge.datatype;

/**
 * Different kind of borders among nations.
 */
public enum BorderType {
	/**
	 * Declaration order fixes ordinals and compareTo, so append new constants.
	 */
	OPEN, CLOSED, PARTIAL, UNKNOWN
}
