/*
 * Suggests landmarks inside the admin area tagged in the context. It searches landmarks with the
 * query left after tagging, converts the hits into suggestions and stores them under this
 * command's task type. A search timeout is absorbed rather than raised: nothing is stored and the
 * cache decision is left alone. Any other failure becomes a SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.TimeLimitingCollector;

public class AdminLandmarkSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    /**
     * Maximum number of landmark hits asked of the POI searcher.
     */
    private static final int RECALL_SIZE = 5;

    public AdminLandmarkSuggestionCommand(POISearcher searcher) {
        super(searcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = context.getQueryAfterRemovingTokens();
        // Stays true unless the search times out; only then is the setSkipCache call at the end
        // bypassed.
        boolean skipCache = true;
        List<Suggestion> suggestions = new ArrayList<>();
        List places = new ArrayList<>();

        try {
            STimer.push("AdminLandmarkSuggestionCommand: search with admin");
            // The second argument is passed as null, so the landmark search is bounded only by the
            // admin area, languages and recall size.
            places = poiSearcher.suggestLandmark(query, null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE);
            STimer.pop();

            STimer.push("AdminLandmarkSuggestionCommand: retrieve with admin");
            suggestions = retrievePlacesSuggestions(request, places);
            STimer.pop();
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // Closes whichever timer, search or retrieve, was open when the timeout hit, then
            // records a short marker entry so the timeout shows in the trace.
            STimer.pop();
            STimer.push("AdminLandmarkSuggestionCommand query timed out!");
            skipCache = false;
            STimer.pop();
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }

        // For the CN region with the SZM language and a remaining query of at most 3 characters,
        // the method returns before any cache decision is made.
        if (Region.is(Region.CN) && context.getLanguages().contains("SZM") && query.length() <= 3) {
            return;
        }

        if (skipCache) {
            // The cache decision is based on how many suggestions were produced; on the timeout
            // path this line is never reached.
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);
        }

    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.ADMIN_LANDMARK;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        return !policy.runAdminLandmarkSuggestionCommand(context, request);
    }
}
