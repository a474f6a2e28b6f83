/*
 * Suggests brands worldwide by prefix, using the context's query expansion set instead of the raw
 * query. The POI searcher recalls up to 5 brand places in the context languages. These are
 * converted to suggestions and stored under BRAND_GLOBAL, and the active command type is marked
 * GLOBAL. Whether it runs is decided by the policy's global brand rule.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class GlobalBrandSuggestionCommand extends AbstractSuggestionSearchCommand {
    private static final int RECALL_SIZE = 5;

    public GlobalBrandSuggestionCommand(POISearcher poiSearcher) {
        super(poiSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> reqWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> respWrapper) throws SearchFlowException {
        SuggestionRequest request = reqWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery();

        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        List placesResults = null;
        try {
            // The expansion set, not the request query, drives recall. The raw query is used only
            // for the cache decision.
            placesResults = poiSearcher.suggestBrandByPrefix(context.getQueryExpansionSet(), context.getLanguages(), RECALL_SIZE);
            suggestions.addAll(retrievePlacesSuggestions(request, placesResults));
            // The cache decision uses the converted suggestion count, so it follows
            // retrievePlacesSuggestions.
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);

            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.GLOBAL);
        } catch (Exception e) {
            // Searcher or conversion failures are rethrown as SearchFlowException with the
            // original cause and message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.BRAND_GLOBAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> respWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        return !policy.runGlobalBrandSuggestionCommand(context, request);
    }
}
