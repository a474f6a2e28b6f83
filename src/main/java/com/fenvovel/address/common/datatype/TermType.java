/*
 * Categories for a term: direction, prefix, body, suffix or street type.
 */
package com.fenvovel.address.common.datatype;

public enum TermType {
	DIRECTION,
	PREFIX,
	BODY,
	SUFFIX,
	STREETTYPE
}
