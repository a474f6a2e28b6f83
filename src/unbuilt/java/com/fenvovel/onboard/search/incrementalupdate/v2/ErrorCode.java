/*
 * Six result codes, declared without fields or behaviour.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2;

public enum ErrorCode
{
	S_OK,
	S_UNKNOWN_ERROR,
	S_INVALID_DATA_CONTEXT,
	S_INITIALISE_DATA_CORRUPT,
	S_DELTA_DATA_CORRUPT,
	S_IO_ERROR
}
