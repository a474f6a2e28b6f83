/*
 * Finds brand suggestions near the user with an exact-brand POI search and stores them in the
 * shared context under BRAND_LOCAL. doSearch runs one of two searches. When the context holds an
 * admin area, it passes that area to the searcher as the filter. Otherwise it limits the search to
 * the geohash blocks that cover EXACT_BRAND_SEARCH_RADIUS_IN_KM around the user's coordinates.
 * Hits from either branch are gathered in one set, turned into suggestions by the inherited
 * retrievePlacesSuggestions, and the context is then marked with the LOCAL command type.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import org.apache.lucene.document.Document;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalExactBrandSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand{
    public LocalExactBrandSuggestionCommand(POISearcher poiSearcher) {
        super(poiSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        Set<Document> searchDocs = new HashSet<Document>();
        try {
            double lat = request.getUserLat();
            double lon = request.getUserLon();

            STimer.push("get index area in LocalExactBrandSuggestionCommand ");
            // These index areas are looked up with a fixed 80 km radius and are used only by the
            // admin-area branch; the other branch fetches its own list with the brand radius.
            List<IndexArea> indexAreas = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(), lat, lon, 80d);
            STimer.pop();


            if(context.getAdminArea() != null) {
                //search with admin area
                STimer.push("LocalExactBrandSuggestionCommand: search & retrieve with admin");
                // The geohash argument is null here and the admin area restricts the search
                // instead; recall is capped at the inherited RECALL_SIZE.
                searchDocs.addAll(poiSearcher.suggestExactBrand(indexAreas,
                        context.getQueryExpansionSetForPlacesSearch(), null,
                        context.getAdminArea(), context.getLanguages(), RECALL_SIZE));
                STimer.pop();
            }else {
                STimer.push("LocalExactBrandSuggestionCommand:Search with "
                        + EXACT_BRAND_SEARCH_RADIUS_IN_KM);
                // With no admin area, both the index areas and the geohash blocks come from the
                // same EXACT_BRAND_SEARCH_RADIUS_IN_KM, and recall uses EXACT_BRAND_RECALL_SIZE
                // rather than RECALL_SIZE.
                List<IndexArea> indexAreasForSearch = SuggestionQueryHelper
                        .getPlaceIndexAreas(context.getAdminArea(), lat, lon,
                                EXACT_BRAND_SEARCH_RADIUS_IN_KM);

                List<String> geohashBlocks = GeohashHelper.getGeohashBlocksByRadius(lat, lon, EXACT_BRAND_SEARCH_RADIUS_IN_KM);
                searchDocs.addAll(poiSearcher.suggestExactBrand(indexAreasForSearch,
                        context.getQueryExpansionSetForPlacesSearch(), geohashBlocks, null,
                        context.getLanguages(), EXACT_BRAND_RECALL_SIZE));
                STimer.pop();
            }

            STimer.push("LocalExactBrandSuggestionCommand:Retrieve the results");
            // Whichever branch ran, its documents are converted here together with the request.
            suggestions.addAll(retrievePlacesSuggestions(request, searchDocs));
            STimer.pop();

            // The list is stored even when it is empty, and only then is the active command type
            // set to LOCAL.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL);
        }catch(Exception e){
            // Any failure from the helpers, searcher or retrieval is rethrown as
            // SearchFlowException, keeping the original message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.BRAND_LOCAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // The search is skipped exactly when the policy declines to run this command for this
        // context and request.
        if(!policy.runLocalExactBrandSuggestionCommand(context, request)){
            return true;
        }
        return false;
    }

}
