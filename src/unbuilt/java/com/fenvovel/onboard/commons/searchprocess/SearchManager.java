/*
 * Runs one search as three phases (pre-process, search and post-process). Each phase is a command
 * list fetched from the factory for the request and run in order against one shared context and
 * response wrapper. Each phase is bracketed by an STimer push and pop. Failures other than
 * SearchFlowException are wrapped with error code GENERAL_ERROR. In debug mode the response gets
 * the total time followed by the accumulated debug log.
 */
package com.fenvovel.onboard.commons.searchprocess;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;

import java.util.List;

public class SearchManager<REQ, CTX, RESP> {

    private SearchFlowCommandFactory<REQ, CTX, RESP> commandFactory;

    public SearchManager(SearchFlowCommandFactory<REQ, CTX, RESP> commandFactory) {
        this(commandFactory, false);
    }

    public SearchManager(SearchFlowCommandFactory<REQ, CTX, RESP> commandFactory, boolean isDebug) {
        this.commandFactory = commandFactory;
    }

    public ResponseWrapper<RESP> search(RequestWrapper<REQ> requestWrapper) throws SearchFlowException {
        try {
            return doSearch(requestWrapper);
        } catch (SearchFlowException t) {
            throw t;
        } catch (Throwable t) {
            throw new SearchFlowException(t, "GENERAL_ERROR");
        }
    }

    private ResponseWrapper<RESP> doSearch(RequestWrapper<REQ> requestWrapper) throws SearchFlowException {

        long startTime = System.currentTimeMillis();

        // A fresh context is created for each call, so nothing carries over between searches, and
        // its debug flag is copied from the request before any command can append.
        ContextWrapper<CTX> contextWrapper = new ContextWrapper<CTX>();
        contextWrapper.setDebug(requestWrapper.isDebug());

        ResponseWrapper<RESP> responseWrapper = new ResponseWrapper<RESP>();

        // The phases run strictly in sequence; an exception in one skips the later phases, and no
        // response wrapper is returned.
        doPreProcess(requestWrapper, contextWrapper, responseWrapper);
        doSearchProcess(requestWrapper, contextWrapper, responseWrapper);
        doPostProcess(requestWrapper, contextWrapper, responseWrapper);

        long endTime = System.currentTimeMillis();

        // Example: a 12 ms search whose log is "A=5; B=6; " gives the debug info "total time=12;
        // A=5; B=6; ".
        if (requestWrapper.isDebug()) {
            responseWrapper
                    .setDebugInfo("total time=" + (endTime - startTime) + "; " + contextWrapper.getDebugInfo());
        }

        return responseWrapper;
    }

    private void doPreProcess(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
            ResponseWrapper<RESP> responseWrapper) throws SearchFlowException {
        STimer.push("pre-process");
        try {
            // The list is fetched anew on every search, so the factory can vary commands by
            // request.
            executeCommands(commandFactory.getPreprocessCommands(requestWrapper), requestWrapper, contextWrapper,
                    responseWrapper);
        } finally {
            STimer.pop();
        }
    }

    private void doSearchProcess(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
            ResponseWrapper<RESP> responseWrapper) throws SearchFlowException {
        STimer.push("search-process");
        try {
            executeCommands(commandFactory.getSearchCommands(requestWrapper), requestWrapper, contextWrapper,
                    responseWrapper);
        } finally {
            STimer.pop();
        }
    }

    private void doPostProcess(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
            ResponseWrapper<RESP> responseWrapper) throws SearchFlowException {
        STimer.push("post-process");
        try {
            executeCommands(commandFactory.getPostprocessCommands(requestWrapper), requestWrapper, contextWrapper,
                    responseWrapper);
        } finally {
            STimer.pop();
        }
    }

    private void executeCommands(List<SearchFlowCommand<REQ, CTX, RESP>> commands, RequestWrapper<REQ> requestWrapper,
            ContextWrapper<CTX> contextWrapper, ResponseWrapper<RESP> responseWrapper) throws SearchFlowException {

        // A null phase list is treated as empty.
        if (commands != null) {
            for (SearchFlowCommand<REQ, CTX, RESP> command : commands) {
                command.execute(requestWrapper, contextWrapper, responseWrapper);
            }

        }

    }
}
