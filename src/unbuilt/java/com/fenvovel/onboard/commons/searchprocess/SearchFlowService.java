/*
 * Entry point for a search service. search wraps the whole run in a timer frame named after the
 * concrete service class and delegates to doSearch, which subclasses may override. By default,
 * doSearch sends the request to a SearchManager built from the subclass's factory.
 */
package com.fenvovel.onboard.commons.searchprocess;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;

public abstract class SearchFlowService<REQ, CTX, RESP>
{
    private SearchManager<REQ, CTX, RESP> searchManager;
    
    public final ResponseWrapper<RESP> search(RequestWrapper<REQ> request) throws SearchFlowException
    {
        STimer.push(getClass().getSimpleName()); 
        
        try
        {
            return doSearch(request);
        }
        finally
        {
            STimer.pop();
        }
    }
    
    protected ResponseWrapper<RESP> doSearch(RequestWrapper<REQ> request) throws SearchFlowException
    {
        return getSearchManager().search(request);
    }

    public SearchManager<REQ, CTX, RESP> getSearchManager()
    {
        // Built on first use and reused for later calls.
        if (searchManager == null)
        {
            searchManager = new SearchManager<REQ, CTX, RESP>(getSearchFlowCommandFactory());
        }
        return searchManager;
    }
    
    public abstract SearchFlowCommandFactory<REQ, CTX, RESP> getSearchFlowCommandFactory();
}
