/*
 * Produces brand suggestions by calling suggestBrandByPrefix with null as its first argument and
 * the context's places query-expansion set as the search input. The hits, capped at five, become
 * suggestions. Their count goes to setSkipCache, the list is stored under BRAND_GLOBAL, and the
 * active command type becomes GLOBAL. isSkipSearch lets the policy decide whether doSearch runs at
 * all.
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

/**
 * This command searches brand type suggestion
 * across the globe.
 */
public class GlobalBrandSuggestionCommand extends AbstractSuggestionSearchCommand {
    /**
     * Upper bound on the brand hits requested per search call.
     */
    private static final int RECALL_SIZE = 5;

    public GlobalBrandSuggestionCommand(POISearcher poiSearcher) {
        super(poiSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String searchText = request.getQuery();
        List<Suggestion> placesSuggestions = new ArrayList<>();

        try {
            // The search reads the places query-expansion set from the context, not the query text
            // above. No name-match filtering follows, so every converted hit is kept.
            placesSuggestions.addAll(retrievePlacesSuggestions(request,
                    poiSearcher.suggestBrandByPrefix(null, context.getQueryExpansionSetForPlacesSearch(),
                    context.getLanguages(), RECALL_SIZE)));

            // setSkipCache gets the unfiltered count and the raw query. CollectionUtils.size would
            // report 0 for a null list, but this list is always a fresh ArrayList.
            setSkipCache(CollectionUtils.size(placesSuggestions), searchText, request, context);
            context.putSuggestionsForTaskType(getTaskType(), placesSuggestions);
            context.setActiveCommandType(AutoSuggestCmdType.GLOBAL);
        } catch (Exception e) {
            // Every failure is rethrown as SearchFlowException carrying the original cause and
            // message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {

        return TaskType.BRAND_GLOBAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {

        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();

        // Skips when runGlobalBrandSuggestionCommand returns false.
        return !policy.runGlobalBrandSuggestionCommand(context, request);
    }
}
