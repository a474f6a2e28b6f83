/*
 * Entry point for a search. The call is wrapped in an STimer push and pop named after the runtime
 * service class, and the request is passed to a SearchManager built from the subclass's command
 * factory. search is final, so subclasses change behavior through doSearch or the factory.
 */
package com.fenvovel.onboard.commons.searchprocess;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;

public abstract class SearchFlowService<REQ, CTX, RESP> {

    public final ResponseWrapper<RESP> search(RequestWrapper<REQ> requestWrapper) throws SearchFlowException {

        STimer.push(getClass().getSimpleName());

        try {
            return doSearch(requestWrapper);
        } finally {
            STimer.pop();
        }

    }

    protected ResponseWrapper<RESP> doSearch(RequestWrapper<REQ> requestWrapper) throws SearchFlowException {
        return getSearchManager().search(requestWrapper);
    }

    private SearchManager<REQ, CTX, RESP> searchManager;

    public SearchManager<REQ, CTX, RESP> getSearchManager() {
        // Built on first use and then reused, so the factory is requested once per service
        // instance rather than once per search.
        if (searchManager == null) {
            searchManager = new SearchManager<REQ, CTX, RESP>(getSearchFlowCommandFactory());
        }
        return searchManager;
    }

    public abstract SearchFlowCommandFactory<REQ, CTX, RESP> getSearchFlowCommandFactory();

}
