/*
 * Ranks the suggestions already in the context with RankUtil, then replaces them with the sorted
 * list returned for the request's limit. It reaches the request and the context through the
 * general SuggestionRequest and SuggestionContext types. It has nothing to rank unless earlier
 * commands have put suggestions in the context.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.rank.RankUtil;

public class RankMultiboxSuggestionCommand extends AbstractCacheableMultiboxSuggestionCommand
{

    @Override
    protected void doExecute(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                             ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                             ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // Ranking runs on the context's list before sorting reads that list again. The sorted
        // result is then written back as the context's suggestions.
        RankUtil.rankSuggestions(request, context, context.getSuggestions());
        context.setSuggestions(RankUtil.sortSuggestions(context.getSuggestions(), request.getLimit()));
    }

}
