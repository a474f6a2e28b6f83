/*
 * Suggests brand places across all fields worldwide by query prefix. doSearch passes the raw
 * query, search mode and context languages to the POI searcher with a recall size of 5. It turns
 * the returned places into suggestions and stores them under BRAND_GLOBAL_ALLFIELD, with the
 * active command type set to GLOBAL_ALLFIELD. isSkipSearch defers to the policy's brand all-field
 * rule.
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

public class GlobalBrandAllFieldSuggestionCommand extends AbstractSuggestionSearchCommand {
    /**
     * Maximum number of places recalled from the POI searcher.
     */
    private static final int RECALL_SIZE = 5;

    public GlobalBrandAllFieldSuggestionCommand(POISearcher poiSearcher) {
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
        // The same flag is sent to the searcher and gates the cache decision below. Held at false,
        // it means the non-numeric search mode is used and setSkipCache is reached.
        boolean isNumeric = false;
        try {
            placesResults = poiSearcher
                    .suggestBrandAllFieldWithAdminByPrefix(query, request.getSearchMode(), context.getLanguages(),
                                                           RECALL_SIZE, isNumeric);
            // The place results are converted relative to the request before being collected.
            suggestions.addAll(retrievePlacesSuggestions(request, placesResults));
            if (!isNumeric) {
                setSkipCache(CollectionUtils.size(suggestions), query, request, context);
            }
            // Suggestions are stored before the active command type changes, and any failure
            // leaves both untouched because the exception is rethrown wrapped.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.GLOBAL_ALLFIELD);
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }


    @Override
    public TaskType getTaskType() {
        return TaskType.BRAND_GLOBAL_ALLFIELD;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> respWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        return !policy.runGlobalBrandAllFieldSuggestionCommand(context, request);
    }
}
