/*
 * Decides whether a word-suggestion step in the search flow runs, using the query's box layout and
 * the request intent. The wrapper-level override takes the query from the context and the intent
 * from the request, then hands both to the two-argument check, which subclasses inherit.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSQuery;

public abstract class WSBaseCommand extends
        SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>
{
    @Override
    protected boolean isSkipped(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper)
    {
        WordSuggestionRequest request = requestWrapper.getRequest();
        if (isSkipped(contextWrapper.getContext().getQuery(),
                request.getIntent()))
            return true;
        return false;
    }

    /**
     * A multi-box query runs only for ADMIN, STREET, INTERSECTION or PLACE intent, so WS_DEFAULT
     * and any other intent skip it. A one-box query is skipped only for INTERSECTION, so a one-box
     * query with PLACE intent runs.
     */
    protected boolean isSkipped(WSQuery query, Intent intent)
    {
        if (query.isMultiBoxQuery())
            return !(intent == Intent.ADMIN || intent == Intent.STREET
                    || intent == Intent.INTERSECTION || intent == Intent.PLACE);
        else
            return intent == Intent.INTERSECTION;
    }
}
