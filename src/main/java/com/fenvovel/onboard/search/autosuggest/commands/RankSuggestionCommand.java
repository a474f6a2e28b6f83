/*
 * Scores the context's suggestions with RankUtil.rankSuggestions, using the request and the
 * context. It then replaces the list with RankUtil.sortSuggestions's result, bounded by the
 * request's limit. The static createRankModel simply delegates to RankUtil.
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

public class RankSuggestionCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestRequestWrapper,
                             ContextWrapper<SuggestionContext> contextContextWrapper,
                             ResponseWrapper<SuggestionResponse> suggestionResponseResponseWrapper) throws SearchFlowException {

        SuggestionContext context = contextContextWrapper.getContext();

        SuggestionRequest request = requestRequestWrapper.getRequest();

        // Ranking runs first, so sortSuggestions receives the list after rankSuggestions has
        // processed it.
        RankUtil.rankSuggestions(request, context, context.getSuggestions());

        context.setSuggestions(RankUtil.sortSuggestions(context.getSuggestions(), request.getLimit()));
    }


    /**
     * The hideLowScore flag is passed to RankUtil unchanged.
     */
    public static RankModel createRankModel(boolean hideLowScore) {
        return RankUtil.createRankModel(hideLowScore);
    }
}
