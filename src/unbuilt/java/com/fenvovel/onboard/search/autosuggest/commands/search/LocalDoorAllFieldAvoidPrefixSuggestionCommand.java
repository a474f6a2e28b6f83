/*
 * Searches for street suggestions with house numbers using the modified query built by last-token
 * special processing, then keeps only the suggestions that match the last token. isSkipSearch
 * computes the LastTokenSpecialProcessing object and stores it in an instance field, and doSearch
 * reads it from there, so isSkipSearch must run first on the same instance. For each door-number
 * candidate it searches within a fixed radius, filters the results with checkMatchFound, and stops
 * as soon as one suggestion is kept. If none is kept, it retries with the original query and a
 * smaller recall. Suggestions are stored in the context under
 * DOOR_LOCAL_ALLFIELD_SPL_AVOID_PREFIX, with LOCAL_ALLFIELD as the active command type.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.TimeLimitingCollector;

/**
 * This command searches door street suggestions with house numbers for the allfield case.
 *
 * LocalDoorAllFieldAvoidPrefixSuggestionCommand differs from LocalDoorAllFieldSuggestionCommand in that
 * it only runs when the last token needs special processing, searches with the modified query and keeps
 * only the suggestions that match the last token.
 *
 */
public class LocalDoorAllFieldAvoidPrefixSuggestionCommand extends AbstractSuggestionSearchCommand {
    /**
     * Written by isSkipSearch and read by doSearch; null until isSkipSearch has run.
     */
    private LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj = null;

    private final static int GEOHASH_LEN_5 = 5;

    /**
     * Cap on kept suggestions per door number in the first pass. The first pass asks the searcher
     * for five times this (25), and the fallback asks for exactly this (5).
     */
    private final static int MAX_RECALL = 5;
    /**
     * The loop stops once at least this many suggestions have been kept.
     */
    private static final int MAX = 1;

    /**
     * Radius in kilometres of the single geohash search area, fixed at construction.
     */
    private double distanceInKM = 0;

    public LocalDoorAllFieldAvoidPrefixSuggestionCommand(double distanceInKM) {
        this.distanceInKM = distanceInKM;
    }


    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Lowercased but not trimmed; this text drives door-number extraction, the prefix-skip
        // policy and the fallback search.
        String query = request.getQuery().toLowerCase();
        List<Suggestion> streetSuggestions;
        boolean isSkipSuggestionPrefix = false;

        // Returns without storing anything in the context.
        if (lastTokenProcessedSpeciallyObj == null) {
            //The following search path should never happen
            return;
        }

        String originalQuery = query;
        String modifiedQuery = lastTokenProcessedSpeciallyObj.modifiedQuery;
        int recallSize = MAX_RECALL * 5;

        try {
            List<String> allDoorNumbers = getAllDoorNumberCandidates(query);

            double currentLatitude = request.getUserLat();
            double currentLongitude = request.getUserLon();

            List<String> streetRegions = SuggestionQueryHelper.getStreetRegions(context.getAdminArea(), currentLatitude, currentLongitude, GEOHASH_LEN_5);

            Map streetsByPrefix = null;

            streetSuggestions = new ArrayList<>();

            // Door-number candidates are tried in order, and the geohash blocks are recomputed for
            // each candidate from the same position and radius.
            for (String currentDoorNumber : allDoorNumbers) {
                // find prefix
                isSkipSuggestionPrefix = policy.skipPrefixForLocalDoorAllfield(query, currentDoorNumber);

                STimer.push("LocalDoorAllFieldAvoidPrefixSuggestionCommand: search with doorPart");
                streetsByPrefix = AddressSearcherFactory.getStreetSearcher()
                        .getDoorStreetsAllFieldByPrefix(currentDoorNumber,
                                streetRegions,
                                modifiedQuery,
                                request.getSearchMode(),
                                POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(currentLatitude, currentLongitude, distanceInKM, GEOHASH_LEN_5),
                                null,
                                context.getLanguages(),
                                recallSize,isSkipSuggestionPrefix);
                STimer.pop();

                STimer.push("LocalDoorAllFieldAvoidPrefixSuggestionCommand: retrieve with doorPart");
                List<Suggestion> streetSearchResults = retrieveStreetSuggestions(AddressSearcherFactory.getStreetSearcher(),
                        request,
                        context,
                        streetsByPrefix,
                        AddressType.STREET,
                        currentDoorNumber);
                STimer.pop();

                // filter out the result based on lastTokenProcessedSpeciallyObject
                int recallPerDoor=0;
                // checkMatchFound runs first, so recallPerDoor counts only matching suggestions.
                // The post-increment lets the values 0 to 4 pass, keeping at most five per door;
                // for example, eight matches yield five kept and three dropped.
                for (Suggestion suggestion : streetSearchResults) {
                    if (checkMatchFound(suggestion, this.lastTokenProcessedSpeciallyObj.tokenSetWithoutLastCharacter,
                            this.lastTokenProcessedSpeciallyObj.lastToken) &&
                            (recallPerDoor ++ <MAX_RECALL)) {
                        streetSuggestions.add(suggestion);
                    }
                }

                // With MAX at 1, the first door number that keeps any suggestion ends the loop.
                if (streetSuggestions.size() >= MAX) {
                    break;
                }
            }

            // Records a trace span only when the modified query produced suggestions.
            if (streetSuggestions.size() != 0 && lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded) {
                STimer.push("SpecialLogic-LocalDoorAllfield");
                System.out.println("Search successful using a single term last token!");
                STimer.pop();
            }

            if (streetSuggestions.size() == 0){
                // fall back to the original query with a smaller recall size
                int updatedRecallSize = MAX_RECALL * 1;

                // Fallback loop: it uses the original query, recall 5, and no door number in
                // retrieval, and its results are not filtered by the last token.
                for (String currentDoorNumber : allDoorNumbers) {
                    // find prefix
                    isSkipSuggestionPrefix = policy.skipPrefixForLocalDoorAllfield(query, currentDoorNumber);
                    STimer.push("LocalDoorAllFieldAvoidPrefixSuggestionCommand-2: search with doorPart");
                    streetsByPrefix = AddressSearcherFactory.getStreetSearcher().getDoorStreetsAllFieldByPrefix(currentDoorNumber,
                            streetRegions,
                            originalQuery,
                            request.getSearchMode(),
                            POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(currentLatitude,
                                    currentLongitude,
                                    distanceInKM,
                                    GEOHASH_LEN_5),
                            null,
                            context.getLanguages(),
                            updatedRecallSize,
                            isSkipSuggestionPrefix);
                    STimer.pop();
                    STimer.push("LocalDoorAllFieldAvoidPrefixSuggestionCommand-2: retrieve with doorPart");
                    streetSuggestions.addAll(retrieveStreetSuggestions(AddressSearcherFactory.getStreetSearcher(),
                            request,
                            context,
                            streetsByPrefix,
                            AddressType.STREET,
                            null));
                    STimer.pop();
                    // Stops after the first door number whose search returned any entry, even if
                    // retrieval added nothing.
                    if (streetsByPrefix.size() >= 1) {
                        break;
                    }
                }
            }

            // Reached only when no exception occurred; on a timeout nothing is stored.
            context.putSuggestionsForTaskType(getTaskType(), streetSuggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException exceededException) {
            STimer.push("LocalDoorAllFieldAvoidPrefixSuggestionCommand query timed out!");
            STimer.pop();
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.DOOR_LOCAL_ALLFIELD_SPL_AVOID_PREFIX;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Computed here and kept in the field, because doSearch reads it from there.
        lastTokenProcessedSpeciallyObj = getlastTokenSpecialProcessingObject(request.getQuery(),
                request.getSearchMode());
        // Skips when the policy declines the door all-field command, when the last token needs no
        // special processing, or in CN. LocalDoorAllFieldSuggestionCommand does the reverse and
        // skips exactly when special processing is needed.
        return !policy.runDoorAllFieldSuggestionCommand(context, request) ||
               !lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded ||
                Region.is(Region.CN);
    }
}
