/*
 * Search flow exception for a rejected request, always tagged with the INVALID_REQUEST_EXCEPTION
 * error code.
 */
package com.fenvovel.onboard.commons.searchprocess;

public class InvalidRequestException extends SearchFlowException {

    private static final long serialVersionUID = -8395709080073458719L;

    public InvalidRequestException(String message) {
        super(message, "INVALID_REQUEST_EXCEPTION");
    }

}
