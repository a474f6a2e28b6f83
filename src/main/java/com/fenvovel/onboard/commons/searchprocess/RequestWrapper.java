/*
 * Carries one search request with its debug flag and the timing data used for timeout checks. The
 * copying constructor lets a derived request of another type keep the same start time, limit and
 * debug flag.
 */
package com.fenvovel.onboard.commons.searchprocess;

public class RequestWrapper<REQ>
{
    private boolean isDebug;
    /**
     * Defaults to the largest long, so until it is set, now minus requestTime is negative and
     * never exceeds the limit.
     */
    private long requestTime = Long.MAX_VALUE;
    /**
     * Zero or below turns timeout checks off.
     */
    private long maxTimeout = 0;
    private REQ request;

    public RequestWrapper(){}
    
    public RequestWrapper(REQ request)
    {
        this.request = request;
    }
    
    public RequestWrapper(RequestWrapper<?> original, REQ request)
    {
        if (original != null)
        {
            requestTime = original.requestTime;
            maxTimeout = original.maxTimeout;
            isDebug = original.isDebug;
        }
        
        this.request = request;
    }

    public boolean isDebug()
    {
        return isDebug;
    }

    public void setDebug(boolean isDebug)
    {
        this.isDebug = isDebug;
    }

    public REQ getRequest()
    {
        return request;
    }

    public void setRequest(REQ request)
    {
        this.request = request;
    }

    public long getRequestTime()
    {
        return requestTime;
    }

    public void setRequestTime(long requestTime)
    {
        this.requestTime = requestTime;
    }

    public long getMaxTimeout()
    {
        return maxTimeout;
    }

    public void setMaxTimeout(long maxTimeout)
    {
        this.maxTimeout = maxTimeout;
    }

    public boolean isTimeout()
    {
        if (maxTimeout <= 0)
            return false;
        long now = System.currentTimeMillis();
        // With requestTime 1000 and maxTimeout 500, now 1500 is not yet a timeout but 1501 is.
        if (now - requestTime > maxTimeout)
            return true;
        return false;
    }
    
}
