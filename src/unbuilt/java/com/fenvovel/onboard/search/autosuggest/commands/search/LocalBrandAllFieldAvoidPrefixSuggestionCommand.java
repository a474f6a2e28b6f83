/*
 * Produces local brand suggestions for queries whose last token needs special handling, searching
 * brand fields within a radius of the user's position. isSkipSearch builds the last-token
 * processing object and keeps it in a field that doSearch reads later, so isSkipSearch must run
 * first for the same request. doSearch recalls up to 25 places for the rewritten query and keeps
 * the first five that pass the last-token match. If none pass, it reruns the raw query with a
 * recall of five and keeps every result. The final list is stored in the context under this
 * command's task type.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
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

import org.apache.lucene.search.TimeLimitingCollector;

/**
 * Brand all-field suggestions around the user, run only when the last query token needs special processing.
 */

public class LocalBrandAllFieldAvoidPrefixSuggestionCommand extends AbstractSuggestionSearchCommand {
    /**
     * Caps how many places that pass the last-token match are kept. The counter in doSearch counts
     * every match, so with eight matches the first five are added (count 0 to 4) and the rest are
     * dropped.
     */
    private static final int MAX_RECALL = 5;

    private static final int MAX = 1;

    /**
     * Radius around the user's coordinates. getGeohashBlocksByRadius turns it into the geohash
     * blocks that both searches are limited to.
     */
    private double distanceInKM;
    /**
     * Carries state from isSkipSearch to doSearch on the same instance. doSearch dereferences it
     * without a check, so isSkipSearch must already have run for the current query.
     */
    private LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj;


    public LocalBrandAllFieldAvoidPrefixSuggestionCommand(POISearcher poiSearcher, double distanceInKM) {
        super(poiSearcher);
        this.distanceInKM = distanceInKM;
    }

    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest searchRequest = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = searchRequest.getQuery();
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        List places;
        boolean skip_cache = false;

        String originalQuery = query;
        // The first search uses the query as rewritten by the last-token processing. The raw query
        // is kept for the fallback search.
        String modifiedQuery = lastTokenProcessedSpeciallyObj.modifiedQuery;

        places = new ArrayList<>();
        // The recall is wider than the five that are kept, because many recalled places may fail
        // the last-token match below.
        int recallSize = 25;

        double lat = searchRequest.getUserLat();
        double lon = searchRequest.getUserLon();

        try {
            STimer.push("LocalBrandAllfieldAvoidPrefix: searching with radius: " + this.distanceInKM);
            places.addAll(poiSearcher.suggestBrandAllFieldByPrefix(modifiedQuery,
                searchRequest.getSearchMode(), null, POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(lat, lon, this.distanceInKM), null, context.getLanguages(),
                recallSize, skip_cache));
            STimer.pop();

            if (places.size() > 0) {
                List<Suggestion> beforeLastTokenLogicPlaces = retrievePlacesSuggestions(searchRequest, places);
                int count = 0;

                // A place is kept only when checkMatchFound accepts it against the query tokens
                // without the last character and against the last token. Places are taken in the
                // order retrievePlacesSuggestions returned them.
                for (Suggestion place : beforeLastTokenLogicPlaces) {
                    //Perform single character match in case of spl logic
                    if (checkMatchFound(place, lastTokenProcessedSpeciallyObj.tokenSetWithoutLastCharacter, lastTokenProcessedSpeciallyObj.lastToken)) {
                        if (count++ < MAX_RECALL)
                            suggestions.add(place);
                    }
                }
            }

            // Opens and at once closes a timer entry. It only marks in the trace that the
            // specially processed query produced results.
            if (suggestions.size() != 0 && lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded) {
                STimer.push("SpecialLogic-LocalBrandAllfield -Search successful using a single term last token!");
                STimer.pop();
            }

            // Fallback for when the first search found nothing or nothing passed the match. It
            // reruns the unmodified query in the same radius with recall five and adds every
            // result without the last-token check.
            if (suggestions.size() == 0) {
                recallSize = 5;
                places = new ArrayList<>();
                places.addAll(poiSearcher.suggestBrandAllFieldByPrefix(query,
                    searchRequest.getSearchMode(), null, POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(lat, lon, this.distanceInKM), null, context.getLanguages(),
                    recallSize, skip_cache));

                suggestions.addAll(retrievePlacesSuggestions(searchRequest, places));
            }


            // Runs even when the list is empty, so later steps see an empty entry for this task
            // type and the active command set to LOCAL_ALLFIELD.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            STimer.push("LocalBrandAllFieldAvoidPrefixSuggestionCommand timed out!");
            STimer.pop();
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.BRAND_LOCAL_ALLFIELD_SPL_AVOID_PREFIX;
    }

    /**
     * Skips the search unless the policy allows it, the last token needs special processing and the region is not CN.
     */

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest searchRequest = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Computed from the raw query and stored in the field that doSearch reads.
        lastTokenProcessedSpeciallyObj = getlastTokenSpecialProcessingObject(searchRequest.getQuery(), searchRequest.getSearchMode());
        return (!policy.runLocalBrandAllFieldSuggestionCommand(context, searchRequest)) || (!lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded) || (Region.is(Region.CN));
    }
}
