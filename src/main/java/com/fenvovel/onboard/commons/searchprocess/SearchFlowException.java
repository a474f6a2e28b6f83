/*
 * Checked exception for search-flow failures that pairs the usual message or cause with a string
 * error code. Subclasses fix the code or callers supply it, and getErrorCode returns it.
 */
package com.fenvovel.onboard.commons.searchprocess;

public class SearchFlowException extends Exception
{
    private static final long serialVersionUID = 3758155708340365067L;
    
    private String errorCode;
    
    /**
     * Only subclasses can give message, cause and code together.
     */
    protected SearchFlowException(String message, Throwable cause, String errorCode)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }
    
    public SearchFlowException(String message, String errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }
    
    public SearchFlowException(Throwable cause, String errorCode)
    {
        super(cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode()
    {
        return errorCode;
    }
}
