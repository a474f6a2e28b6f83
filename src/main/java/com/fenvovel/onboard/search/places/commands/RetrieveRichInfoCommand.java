/*
 * Runs, in list order, each search-flow command supplied by the PlaceRichInfoCommander, against
 * the same request, context and response wrappers, so they can build on what earlier steps
 * gathered. The step is skipped when no commander was given. A failure in any sub-command is
 * printed and not rethrown, so the commands after it in the list do not run but the flow goes on.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.List;

/**
 * A command that runs the rich info commands of the given commander.
 * 
 */
public class RetrieveRichInfoCommand extends SearchFlowCommand<PlaceSearchRequest
        , PlaceSearchContext
        , PlaceSearchResponse> {

    /**
     * Null is allowed; isSkipped returns true for a null commander.
     */
    private PlaceRichInfoCommander placeRichInfoCommander;

    public RetrieveRichInfoCommand(PlaceRichInfoCommander placeRichInfoCommander) {
        this.placeRichInfoCommander = placeRichInfoCommander;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper
            , ContextWrapper<PlaceSearchContext> contextWrapper
            , ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        try {
            // The list is fetched on every run, so it reflects the commander's current commands; a
            // null or empty list makes this step do nothing.
            List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands = placeRichInfoCommander.getPlaceRichInfoCommands();
            if (commands != null && commands.size() > 0) {
                // The loop variable has a raw type, hence the suppressed unchecked warning.
                for (SearchFlowCommand command : commands) {
                    command.execute(requestWrapper, contextWrapper, responseWrapper);
                }
            }
        } catch (Exception ex) {
            // Catching Exception also catches SearchFlowException from a sub-command, so no
            // sub-command failure ends the flow from here.
            ex.printStackTrace();
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper
            , ContextWrapper<PlaceSearchContext> contextWrapper
            , ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        if (placeRichInfoCommander == null) {
            return true;
        }
        return false;
    }

}
