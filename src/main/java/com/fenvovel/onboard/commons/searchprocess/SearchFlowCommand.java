/*
 * Base step of a search flow. execute first enforces the request's time limit, then lets a
 * subclass skip the step, then runs doExecute inside a timer frame named after the concrete class.
 * Afterwards it records the elapsed milliseconds in the context's debug info. Subclasses supply
 * doExecute and may override isSkipped, checkTimeout or logTimeCost.
 */
package com.fenvovel.onboard.commons.searchprocess;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;

public abstract class SearchFlowCommand<REQ, CTX, RESP>
{
    /**
     * Subclasses can set this to false to let the step run past the request's time limit.
     */
    protected boolean timeoutCheck = true;
    
    public void execute(RequestWrapper<REQ> request, ContextWrapper<CTX> context, ResponseWrapper<RESP> response) throws SearchFlowTimeoutException, SearchFlowException
    {
        // Runs before isSkipped, so even a step that would be skipped throws once the limit has
        // passed.
        checkTimeout(request, context, response);
        
        if (isSkipped(request, context, response)) return;
        
        STimer.push(getClass().getSimpleName()); 
        
        long startTime = System.currentTimeMillis();
        try
        {
            doExecute(request, context, response);
        }
        finally
        {
            // In finally so the timer frame is popped and the time is logged even when doExecute
            // throws.
            STimer.pop();
            
            long endTime = System.currentTimeMillis();
            logTimeCost(request, context, response, endTime - startTime);
            
        }
    }
    
    protected void checkTimeout(RequestWrapper<REQ> request, ContextWrapper<CTX> context, ResponseWrapper<RESP> response) throws SearchFlowTimeoutException
    {
        if (timeoutCheck && request != null && request.getMaxTimeout() > 0)
        {
            long timeCost = System.currentTimeMillis() - request.getRequestTime();
            if ( timeCost > request.getMaxTimeout() )
            {
                throw new SearchFlowTimeoutException("Search Flow Timeout at " + this.getClass().getSimpleName() +
                        ", timeCost=" + timeCost + ", maxTimeout=" + request.getMaxTimeout());
            }
        }
    }

    protected boolean isSkipped(RequestWrapper<REQ> request, ContextWrapper<CTX> context, ResponseWrapper<RESP> response)
    {
        return false;
    }
    
    protected abstract void doExecute(RequestWrapper<REQ> request, ContextWrapper<CTX> context, ResponseWrapper<RESP> response) throws SearchFlowException;

    protected void logTimeCost(RequestWrapper<REQ> request, ContextWrapper<CTX> context, ResponseWrapper<RESP> response, long timeCost)
    {
        context.appendDebugInfo(getClass().getSimpleName() + "=" + timeCost);
    }
}
