/*
 * Produces brand suggestions by prefix-matching the query over all fields, limited to the place
 * index areas that the helper picks from the user's admin area and position. doSearch picks those
 * index areas and runs the brand all-field prefix search on the POI searcher. It converts the hits
 * to suggestions, drops those whose names do not match the query, reports the count to
 * setSkipCache and stores the list in the shared SuggestionContext under BRAND_GLOBAL_ALLFIELD.
 * isSkipSearch defers to the policy, so doSearch runs only when
 * runGlobalBrandAllFieldSuggestionCommand returns true.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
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
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This command searches brand suggestions over all fields
 * in the place index areas around the user.
 */

public class GlobalBrandAllFieldSuggestionCommand extends AbstractSuggestionSearchCommand {

    public GlobalBrandAllFieldSuggestionCommand(POISearcher poiSearcher) {
        super(poiSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String searchText = request.getQuery();
        List<Suggestion> placesSuggestions = new ArrayList<>();
        boolean isFound = false;
        try {
            // brand/allfield: only search places index areas
            List<IndexArea> dbIndexRequested = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(), request.getUserLat(), request.getUserLon(),80.0d);
            // The query text is passed as typed, without lowercasing. The search is capped at
            // RECALL_SIZE, and its hits are converted by retrievePlacesSuggestions before being
            // appended.
            placesSuggestions.addAll(retrievePlacesSuggestions(request,
                    poiSearcher.suggestBrandAllFieldWithAdminByPrefix(dbIndexRequested, searchText,
                request.getSearchMode(), context.getLanguages(), RECALL_SIZE,isFound)));
            // Filtering runs before setSkipCache, so the count it receives is taken after this
            // step. The helper's return value is unused, so it acts through the list, request and
            // context it is given.
            SuggestionQueryHelper.filterSuggestionsBasedOnNameMatchWithQuery(placesSuggestions,request,context);
            if(!isFound) {
                setSkipCache(CollectionUtils.size(placesSuggestions), searchText, request, context);
            }
            context.putSuggestionsForTaskType(getTaskType(), placesSuggestions);
            context.setActiveCommandType(AutoSuggestCmdType.GLOBAL_ALLFIELD);
        } catch (Exception e) {
            // Any failure, including one from the static helpers, is rethrown as
            // SearchFlowException with the original as its cause and its message kept.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    /**
     * Names the context slot that doSearch writes its results to.
     */
    @Override
    public TaskType getTaskType() {

        return TaskType.BRAND_GLOBAL_ALLFIELD;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Returns true to skip, which is the negation of the policy decision.
        return !policy.runGlobalBrandAllFieldSuggestionCommand(context, request);
    }
}
