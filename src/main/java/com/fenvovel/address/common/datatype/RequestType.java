/*
 * Kinds of request: box-count address forms, ids, RGC, or unknown.
 */
package com.fenvovel.address.common.datatype;

public enum RequestType {
	ONE_BOX_ADDRESS,
	TWO_BOX_ADDRESS,
	THREE_BOX_ADDRESS,
	FOUR_BOX_ADDRESS,
	FIVE_BOX_ADDRESS,
	ADDRESS_ID,
	MULTIPLE_BOX_ADDRESS,
	RGC,
	RGC_ID,
	UNKNOWN
}
