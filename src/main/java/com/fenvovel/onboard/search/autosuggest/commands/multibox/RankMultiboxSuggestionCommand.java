/*
 * One step in the multibox search flow that ranks the suggestions already gathered in the context
 * and narrows them to the request's limit. It hands the context's suggestion list to
 * RankUtil.rankSuggestions along with the request and context. It then asks
 * RankUtil.sortSuggestions for an ordered list bounded by the request limit. Finally it writes
 * that list back into the context, so later steps read the sorted set instead of the gathered one.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.rank.RankUtil;

import java.util.List;

/**
 * The command to rank suggestion.
 */
public class RankMultiboxSuggestionCommand
    extends SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>
{
    @Override
    protected void doExecute(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
            ContextWrapper<MultiboxSuggestionContext> contextWrapper,
            ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws SearchFlowException
    {
        // The context is held as the base SuggestionContext type because only its suggestion list
        // is read and written here.
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();

        // Ranking runs first because sortSuggestions reads the same context list on the next line.
        RankUtil.rankSuggestions(request, context, context.getSuggestions());

        List<Suggestion> suggestions = RankUtil.sortSuggestions(context.getSuggestions(), request.getLimit());

        // Without this write-back the context would keep the unsorted list, and the sorted result
        // would be lost.
        context.setSuggestions(suggestions);
    }

}
