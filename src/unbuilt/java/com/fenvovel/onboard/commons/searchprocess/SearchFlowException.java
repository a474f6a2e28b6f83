/*
 * Checked exception for search flow failures that carries a string error code with the message or
 * cause, so callers can classify failures by code.
 */
package com.fenvovel.onboard.commons.searchprocess;

public class SearchFlowException extends Exception {

    private static final long serialVersionUID = 3758155708340365067L;

    private String errorCode;
    /**
     * Protected, so only subclasses and this package can supply both a message and a cause.
     */
    protected SearchFlowException(String message, Throwable cause, String errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public SearchFlowException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public SearchFlowException(Throwable cause, String errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

}
