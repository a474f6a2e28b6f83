package com.fenvovel.onboard.search.incrementalupdate.v2;

/**
 * Update Status Codes return by interface class.
 * 
 */
@Deprecated
public enum ErrorCode {
    /**
     * Value for the "Success Status"
     */
    @Deprecated S_OK,

    /** Unknown error */
    @Deprecated S_UNKNOWN_ERROR,

    /** Input data is corrupted or out of range or order */
    @Deprecated S_INVALID_DATA_CONTEXT,

    /**
     * Initialisation Data corrupt : Data input in initialisation mode is corrupted or out of range
     * or order
     */
    @Deprecated S_INITIALISE_DATA_CORRUPT,

    /**
     * Delta Data corrupt : Data input in delta mode is corrupted or out of range
     * or order
     */
    @Deprecated S_DELTA_DATA_CORRUPT,

    /** Layer Data IO Error */
    @Deprecated S_IO_ERROR;
}
