/*
 * Search-flow failure with the fixed error code INVALID_REQUEST_EXCEPTION, built from a message
 * only.
 */
package com.fenvovel.onboard.commons.searchprocess;

public class InvalidRequestException extends SearchFlowException
{
    private static final long serialVersionUID = -8395709080073458719L;

    public InvalidRequestException(String message)
    {
        super(message, "INVALID_REQUEST_EXCEPTION");
    }
}
