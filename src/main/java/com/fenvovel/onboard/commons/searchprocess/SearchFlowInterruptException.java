/*
 * A SearchFlowException subtype built only from a message and a caller-chosen error code, with no
 * cause.
 */
package com.fenvovel.onboard.commons.searchprocess;

public class SearchFlowInterruptException extends SearchFlowException
{
    private static final long serialVersionUID = -2579543971587255320L;

    public SearchFlowInterruptException(String message, String errorCode)
    {
        super(message, errorCode);
    }
    
}
