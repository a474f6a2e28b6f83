/*
 * Produces local brand suggestions for queries whose last token needs no special handling,
 * searching brand fields by prefix. The search is limited either to the context's admin area or to
 * a radius around the user. In the radius case, geohash blocks already reported as processed are
 * removed first, and the search is dropped when none remain. Results go into the context under
 * this command's task type. setSkipCache is then given the number of suggestions found, but only
 * when the search finished without timing out.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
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
import org.apache.lucene.search.TimeLimitingCollector;

public class LocalBrandAllFieldSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    /**
     * Number of places each prefix search recalls. No last-token match filter is applied to them
     * in this command.
     */
    private static int RECALL_SIZE = 5;

    private double distanceInKM;

    public LocalBrandAllFieldSuggestionCommand(POISearcher poiSearcher, double distanceKM) {
        super(poiSearcher);
        this.distanceInKM = distanceKM;
    }

    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest searchRequest = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = searchRequest.getQuery();
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        List places = null;
        boolean isCompleted = false;
        boolean skip_cache = false;
        places = new ArrayList<>();

        double lat = searchRequest.getUserLat();
        double lon = searchRequest.getUserLon();

        try {

            // An admin area in the context takes precedence over the user's coordinates: the
            // search is limited to that area and the radius is not used.
            if (context.getAdminArea() != null) {
                places.addAll(poiSearcher.suggestBrandAllFieldByPrefix(query,
                    searchRequest.getSearchMode(), null, null, context.getAdminArea(), context.getLanguages(),
                    RECALL_SIZE, skip_cache));
                suggestions.addAll(retrievePlacesSuggestions(searchRequest, places));
            } else {
                // Geohashes that getAlreadyProcessedGeohashes returns for this radius and
                // position. Removing them from the radius blocks leaves only blocks outside that
                // list.
                List<String> processedGeohashes = getAlreadyProcessedGeohashes(this.distanceInKM, lat, lon, 0);

                List<String> geohashBlocks = POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(lat, lon, this.distanceInKM);
                geohashBlocks.removeAll(processedGeohashes);
                // Example: if all three blocks in the radius are in the processed list, the list
                // is empty. The method then returns without storing suggestions, setting the
                // active command type or calling setSkipCache.
                if (geohashBlocks.size() < 1) {
                    return;
                }
                STimer.push("LocalBrandAllfield: searching with " + this.distanceInKM);
                // The finally block closes the timer entry even when the search throws.
                try {
                    places.addAll(poiSearcher.suggestBrandAllFieldByPrefix(query,
                        searchRequest.getSearchMode(), null, geohashBlocks, null, context.getLanguages(),
                        RECALL_SIZE, skip_cache));
                } finally {
                    STimer.pop();
                }

                if (places.size() > 0) {
                    STimer.push("LocalBrandAllfield: retrieving results " + this.distanceInKM);
                    List<Suggestion> beforeLastTokenLogicPlaces = retrievePlacesSuggestions(searchRequest, places);
                    STimer.pop();
                    suggestions.addAll(beforeLastTokenLogicPlaces);
                }
            }

            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
            // Set only after the results are stored, so a timeout leaves it false.
            isCompleted = true;
        } catch (TimeLimitingCollector.TimeExceededException e) {
            STimer.push("LocalBrandAllFieldSuggestionCommand query timed out!");
            isCompleted = false;
            STimer.pop();
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        // skip_cache never changes from false, so this reduces to isCompleted. The count passed is
        // the number of stored suggestions and can be zero.
        if (!skip_cache && isCompleted)
            setSkipCache(CollectionUtils.size(suggestions), query, searchRequest, context);
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.BRAND_LOCAL_ALLFIELD;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest searchRequest = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        LastTokenSpecialProcessing lastTokenSpecialProcessing = getlastTokenSpecialProcessingObject(searchRequest.getQuery(), searchRequest.getSearchMode());
        // Skips when the policy forbids it or when the last token needs special processing. That
        // is the opposite of the condition LocalBrandAllFieldAvoidPrefixSuggestionCommand
        // requires, so such queries are left to that command's path.
        return (!policy.runLocalBrandAllFieldSuggestionCommand(context, searchRequest)) || (lastTokenSpecialProcessing.isLastTokenSpecialProcessingNeeded);
    }


}
