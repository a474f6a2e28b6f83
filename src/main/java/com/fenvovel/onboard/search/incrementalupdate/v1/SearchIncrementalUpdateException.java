/*
 * Checked exception for incremental-update failures. It offers the four usual constructors, each
 * passing its message and cause straight to Exception.
 */
package com.fenvovel.onboard.search.incrementalupdate.v1;

public class SearchIncrementalUpdateException extends Exception {

    static final long serialVersionUID = 5225473503194225551L;

    public SearchIncrementalUpdateException() {
        super();
    }

    public SearchIncrementalUpdateException(String message, Throwable cause) {
        super(message, cause);
    }

    public SearchIncrementalUpdateException(String message) {
        super(message);
    }

    public SearchIncrementalUpdateException(Throwable cause) {
        super(cause);
    }

}
