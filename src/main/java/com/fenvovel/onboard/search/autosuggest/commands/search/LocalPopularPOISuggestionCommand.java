/*
 * Suggests popular POIs near the user from the knowledge layer and stores them in the context
 * under KNOWLEDGE_SUGGESTION_NEARBY_POPULAR_POI. doSearch builds a PopularPoiSuggestion around the
 * user's coordinates and converts its nearby results. It then fills in each suggestion's tag query
 * and label, applies the name-match filter, stores the list, and marks the context as
 * LOCAL_KNOWLEDGE. A search timeout is swallowed, and only a completed search passes its
 * suggestion count to setSkipCache. The class extends AbstractSuggestionSearchCommand directly,
 * and the policy decides whether it runs.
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

public class LocalPopularPOISuggestionCommand extends AbstractSuggestionSearchCommand {
    public LocalPopularPOISuggestionCommand(POISearcher poiSearcher) {
        super(poiSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String query = request.getQuery();
        double lat = request.getUserLat();
        double lon = request.getUserLon();
        // Only the timeout handler clears this flag, and the flag decides whether setSkipCache
        // runs.
        boolean isSucess = true;

        // This object is built outside the try block, so an exception thrown here is not wrapped
        // in SearchFlowException.
        PopularPoiSuggestion ps = new PopularPoiSuggestion(context.getQueryExpansionSetForPlacesSearch(),
                new GeoCode(lat, lon), request.getLocale(), context.getLanguages(), request, context);

        List<Suggestion> suggestions = null;
        try {
            // The nearby popular-POI search happens inside the knowledge layer, and its results
            // are converted to autosuggest Suggestions.
            suggestions = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(ps.suggestNearbyPopularPoi());
            //post process it
            for (Suggestion sug : suggestions) {
                // The tag query and label are derived per suggestion from the suggestion and the
                // request, before filtering.
                sug.setTagQuery(SuggestionQueryHelper.getTagQuery(sug));
                sug.setLabel(SuggestionQueryHelper.getLabel(request, sug));
            }

            // The name-match filter runs before storing. Any return value is not used, so it must
            // act on the list that is stored next.
            SuggestionQueryHelper.filterSuggestionsBasedOnNameMatchWithQuery(suggestions, request, context);
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
        } catch (TimeLimitingCollector.TimeExceededException te) {
            STimer.push("LocalPopularPOISuggestion query timed out!");
            isSucess = false;
            STimer.pop();
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }

        // No region or language condition applies here: every completed search reaches
        // setSkipCache, and CollectionUtils.size counts a null list as 0.
        if (isSucess) {
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_NEARBY_POPULAR_POI;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Whether this command runs is decided by the policy's
        // runLocalPopularCategorySuggestionCommand check.
        if (!policy.runLocalPopularCategorySuggestionCommand(context, request)) {
            return true;
        }

        return false;
    }
}
