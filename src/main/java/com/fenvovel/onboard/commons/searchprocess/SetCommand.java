/*
 * Runs the added commands in insertion order and stops once the shared context reports at least
 * limit entries, checked after each command. The context is cast to SuggestionContext, which ties
 * this command to the autosuggest flow.
 */
package com.fenvovel.onboard.commons.searchprocess;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;

import java.util.ArrayList;
import java.util.List;

public class SetCommand<REQ, CTX, RESP> extends SearchFlowCommand<REQ, CTX, RESP> {

    private List<SearchFlowCommand<REQ, CTX, RESP>> searchCommands = new ArrayList<>();

    private final int limit;

    public SetCommand(int limit) {
        this.limit = limit;
    }

    public void addCommand(SearchFlowCommand<REQ, CTX, RESP> command) {
        this.searchCommands.add(command);
    }

    @Override protected void doExecute(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
                                                                               ResponseWrapper<RESP> responseWrapper)
        throws SearchFlowException {

        // Any other context type fails here with a ClassCastException before any command runs.
        SuggestionContext context = (SuggestionContext) contextWrapper.getContext();
        SuggestionRequest request = (SuggestionRequest) requestWrapper.getRequest();
        for (SearchFlowCommand<REQ, CTX, RESP> command : searchCommands) {
            command.execute(requestWrapper, contextWrapper, responseWrapper);
            // With limit 5, if the first command leaves size 3 and the second leaves 6, the third
            // never runs; a limit of 0 or less stops after the first command.
            if (context.getSize() >= limit) {
                break;
            }
        }
    }
}
