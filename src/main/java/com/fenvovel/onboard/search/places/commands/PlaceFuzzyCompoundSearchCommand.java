/*
 * Runs a list of place search commands one after another as a single fuzzy step, all sharing the
 * same request, context and response wrappers. It stops starting new commands once more than two
 * seconds have passed. The whole step is skipped when the context has an invalid address tag, the
 * request disables fuzzy search, or earlier commands already put documents into the context's
 * document map.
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

public class PlaceFuzzyCompoundSearchCommand
    extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    private static final double MAX_TIME_IN_MILLI = 2000;
    
    /**
     * Kept as given and not copied. When it is null, the step only writes its debug marker.
     */
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands;
    private String commandName;
    
    public PlaceFuzzyCompoundSearchCommand(List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands)
    {
        this.commands = commands;
        this.commandName = this.getClass().getSimpleName();
    }
    
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context,
            ResponseWrapper<PlaceSearchResponse> response)
            throws SearchFlowException
    {
        context.appendDebugInfo(commandName + "={", "");
        if (commands != null)
        {
            long startTime = System.currentTimeMillis();
            for (SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> command : commands)
            {
                command.execute(request, context, response);
                // The check runs after a command returns, so a running command is never cut short
                // and the first command always runs. With commands taking 1500 ms and then 800 ms,
                // 2300 ms have passed after the second, and the third never starts.
                if(System.currentTimeMillis() - startTime > MAX_TIME_IN_MILLI)
                {
                    break;
                }
            }
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
        ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        if (contextWrapper.getContext().isInvalidAddressTag()) {
            return true;
        }
        
        if (requestWrapper.getRequest().isDisableFuzzy()) 
        {
            return true;
        }

        if (!contextWrapper.getContext().getDocMap().isEmpty()) 
        {
            return true;
        }
            
        return false;
    }
}
