/*
 * Checks a suggestion request before any other work is done, and throws SearchFlowException with
 * the code "INPUT_ERROR" when the input cannot be used. A request needs either a non-empty query
 * or two non-null address lines. It also needs user coordinates other than exactly (0, 0).
 */
package com.fenvovel.onboard.search.autosuggest.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

public class RequestHandlerSuggestionCommand
        extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{

    /**
     * @see com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand#doExecute(com.fenvovel.onboard.commons.searchprocess.RequestWrapper,
     *      com.fenvovel.onboard.commons.searchprocess.ContextWrapper, com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
                    throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        // The request fails only when the query is missing or empty and at least one of the two
        // lines is null. Two non-null lines are accepted even if both are empty strings, and so is
        // a non-empty query with no lines.
        if ((request.getQuery() == null || request.getQuery().isEmpty())
                && (request.getFirstLine() == null || request.getSecondLine() == null))
        {
            throw new SearchFlowException("Query is null", "INPUT_ERROR");
        }

        // Only the exact pair (0, 0) is rejected. A point with just one zero coordinate, such as
        // latitude 0 and longitude 12.5, passes.
        if (request.getUserLat() == 0 && request.getUserLon() == 0)
            throw new SearchFlowException("Invalid user lat&lon", "INPUT_ERROR");
    }

}
