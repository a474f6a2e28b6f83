package com.fenvovel.onboard.incremental;

/**
 * @see IncrementalUpdate The enum of return code
 */
public enum ErrorCode {
    /**
     * OK
     */
    S_OK,
    /**
     * An unknown error
     */
    S_UNKNOWN_ERROR,
    /**
     * Invalid context
     */
    S_INVALID_DATA_CONTEXT,
    /**
     * Invalid input data for building local search layer
     */
    S_INITIALISE_DATA_CORRUPT,
    /**
     * Invalid input data for updating local search layer
     */
    S_DELTA_DATA_CORRUPT,
    /**
     * There is some IO error
     */
    S_IO_ERROR,
    /**
     * The update process is aborted
     */
    S_ABORTED,
}
