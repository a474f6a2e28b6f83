/*
 * Orders the suggestions in the shared context and cuts them down to the request's limit. The
 * scoring step is done by RankUtil.rankSuggestions. The sorted and limited list from
 * RankUtil.sortSuggestions then replaces the context's list. A static factory also exposes
 * RankUtil's rank model to callers.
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
import com.fenvovel.onboard.search.autosuggest.rank.RankModel;
import com.fenvovel.onboard.search.autosuggest.rank.RankUtil;

public class RankSuggestionCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
                    throws SearchFlowException
    {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();

        // Scoring runs before sorting so that sortSuggestions works on the scores just computed;
        // its return value, if any, is not used.
        RankUtil.rankSuggestions(request, context, context.getSuggestions());

        // The request limit is handed to sortSuggestions, and its result replaces the context's
        // list.
        context.setSuggestions(RankUtil.sortSuggestions(context.getSuggestions(), request.getLimit()));
    }

    /**
     * Passes straight through to RankUtil.createRankModel, so callers can get a model without
     * using RankUtil directly.
     */
    public static RankModel createRankModel()
    {
        return RankUtil.createRankModel();
    }
}
