/*
 * Produces popular POI suggestions far from the user through the PopularPoiSuggestion knowledge
 * API. doSearch builds the API object from the places query-expansion set, the user's position,
 * locale, languages, request and context. It converts the faraway-popular-POI results, sets a tag
 * query and label on each, and filters them by name match. It then stores them under
 * KNOWLEDGE_SUGGESTION_FARAWAY_POPULAR_POI with GLOBAL as the active command type. A Lucene
 * time-limit timeout is recorded in the trace and swallowed, in which case nothing is stored and
 * setSkipCache is skipped; other errors are wrapped in SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.KnowledgeSuggestionToAutoSuggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.PopularPoiSuggestion;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * This command searches popular POIs type suggestion
 * across the globe.
 */
public class GlobalPopularPOISuggestionCommand extends AbstractSuggestionSearchCommand {

    public GlobalPopularPOISuggestionCommand(POISearcher poiSearcher) {
        super(poiSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Kept as typed, without lowercasing, and used only for setSkipCache. The search reads the
        // expansion set and the request instead.
        String searchText = request.getQuery();
        double latitude = request.getUserLat();
        double longitude = request.getUserLon();
        // Set to false only by the timeout handler, so setSkipCache runs exactly when the try
        // block finished normally.
        boolean completeFlag = true;

        // Constructed outside the try block, so an error here propagates without being wrapped in
        // SearchFlowException.
        PopularPoiSuggestion popularPOISuggestion =
                new PopularPoiSuggestion(context.getQueryExpansionSetForPlacesSearch(),new GeoCode(latitude, longitude),
                request.getLocale(), context.getLanguages(), request, context);
        // Null until the search returns, and it stays null on a timeout, when setSkipCache is not
        // called.
        List<Suggestion> placesSuggestions = null;

        try {
            placesSuggestions = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(popularPOISuggestion.suggestFarawayPopularPoi());

            // Each result is completed in place. The tag query comes from the suggestion, and the
            // label also depends on the request.
            for(Suggestion suggestion:placesSuggestions){
                suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
                suggestion.setLabel(SuggestionQueryHelper.getLabel(request,suggestion));
            }

            // Runs after labelling and before storing. Its return value is unused, so whatever it
            // does to the list is what gets stored and counted for setSkipCache.
            SuggestionQueryHelper.filterSuggestionsBasedOnNameMatchWithQuery(placesSuggestions,request,context);
            context.putSuggestionsForTaskType(getTaskType(), placesSuggestions);
            context.setActiveCommandType(AutoSuggestCmdType.GLOBAL);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            STimer.push("GlobalPopularPOISuggestion query timed out!");
            completeFlag = false;
            STimer.pop();
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        // A timed-out search never reaches setSkipCache, since no result count was obtained.
        if (completeFlag) {
            setSkipCache(CollectionUtils.size(placesSuggestions), searchText, request, context);
        }
    }

    @Override
    public TaskType getTaskType() {

        return TaskType.KNOWLEDGE_SUGGESTION_FARAWAY_POPULAR_POI;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // The policy method consulted is runGlobalPopularCategorySuggestionCommand, and the search
        // is skipped when it returns false.
        return !policy.runGlobalPopularCategorySuggestionCommand(context, request);
    }
}
