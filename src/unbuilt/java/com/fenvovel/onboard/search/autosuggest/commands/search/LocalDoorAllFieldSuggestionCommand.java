/*
 * Searches for street suggestions that carry house numbers, trying each door-number candidate
 * extracted from the road-type-trimmed query. With an admin area, every candidate is searched
 * across the area and all results are collected. Without one, each candidate is searched in the
 * geohash blocks within a fixed radius, minus the blocks reported as already processed, and the
 * loop ends once one suggestion is found. Results go into the context under DOOR_LOCAL_ALLFIELD,
 * with LOCAL_ALLFIELD as the active command type. A cache flag, cleared by a timeout, a skipped
 * prefix, or a CN request without ENG, decides whether setSkipCache runs.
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
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * This command searches door street suggestions with house numbers for the allfield case.
 *
 */
public class LocalDoorAllFieldSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    /**
     * Recall for every search; static but not final, so all instances share it.
     */
    private static int RECALL_SIZE = 5;

    private final static int GEOHASH_LEN_5 = 5;

    /**
     * Used twice: as the minimum number of new geohash blocks worth searching, and as the
     * suggestion count that stops the geohash loop.
     */
    private static final int MAX = 1;

    /**
     * Radius in kilometres for the geohash branch, fixed at construction.
     */
    private double distanceInKM = 0;

    public LocalDoorAllFieldSuggestionCommand(double distanceInKM) {
        this.distanceInKM = distanceInKM;
    }


    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Lowercased, not trimmed. It is replaced by the trimRoadType result before door numbers
        // are extracted, and that trimmed form also goes to setSkipCache.
        String query = request.getQuery().toLowerCase();
        boolean isSkipSuggestionPrefix = false;
        // Starts true; any of the checks after the try can clear it, and setSkipCache runs only if
        // it stays true.
        boolean enableStreetSuggestionCacheFlag = true;

        // Created before the try so the cache step after it can count whatever was collected, even
        // after a timeout.
        List<Suggestion> streetSuggestions = new ArrayList<>();

        double currentLatitude = request.getUserLat();
        double currentLongitude = request.getUserLon();

        try {
            query = trimRoadType(context, query);

            List<String> allDoorNumbers = getAllDoorNumberCandidates(query);

            List<String> streetRegions = SuggestionQueryHelper.getStreetRegions(context.getAdminArea(), currentLatitude, currentLongitude, GEOHASH_LEN_5);

            Map streetsByPrefix = null;

            for (String currentDoorNumber : allDoorNumbers) {
                // With an admin area, each door number searches the whole area with no geohash
                // blocks. Each pass adds to streetSuggestions, and there is no early stop.
                if (context.getAdminArea() != null) {
                    STimer.push("LocalDoorAllFieldSuggestionCommand: search without admin");
                    // Passes an empty geohash list together with the admin area.
                    // isSkipSuggestionPrefix is still false here, since only the geohash branch
                    // assigns it.
                    streetsByPrefix = AddressSearcherFactory.getStreetSearcher().getDoorStreetsAllFieldByPrefix(currentDoorNumber,
                            streetRegions,
                            query,
                            request.getSearchMode(),
                            Collections.EMPTY_LIST,
                            context.getAdminArea(),
                            context.getLanguages(),
                            RECALL_SIZE,
                            isSkipSuggestionPrefix);
                    STimer.pop();

                    STimer.push("LocalDoorAllFieldSuggestionCommand: retrieve without admin");
                    List<Suggestion> streetSearchResults = retrieveStreetSuggestions(AddressSearcherFactory.getStreetSearcher(),
                            request,
                            context,
                            streetsByPrefix,
                            AddressType.STREET,
                            currentDoorNumber);
                    STimer.pop();

                    streetSuggestions.addAll(streetSearchResults);
                } else {
                    // Blocks the helper reports as already processed for this radius are
                    // subtracted, so only the remaining blocks are searched.
                    List<String> alreadyProcessedGeohashes = getAlreadyProcessedGeohashes(distanceInKM, currentLatitude, currentLongitude, GEOHASH_LEN_5);
                    List<String> geoHashesPerDistance = POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(currentLatitude,
                            currentLongitude,
                            distanceInKM,
                            GEOHASH_LEN_5);

                    geoHashesPerDistance.removeAll(alreadyProcessedGeohashes);
                    // Both block lists are computed from the same position and radius on every
                    // pass, so if none remain for one door number, none remain for the others
                    // either.
                    if (geoHashesPerDistance.size() < MAX) {
                        continue;
                    }

                    // find prefix
                    isSkipSuggestionPrefix = policy.skipPrefixForLocalDoorAllfield(query, currentDoorNumber);

                    STimer.push("LocalDoorAllfield: searching with " + distanceInKM);
                    streetsByPrefix = AddressSearcherFactory.getStreetSearcher()
                            .getDoorStreetsAllFieldByPrefix(currentDoorNumber,
                                    streetRegions,
                                    query,
                                    request.getSearchMode(),
                                    geoHashesPerDistance,
                                    null,
                                    context.getLanguages(),
                                    RECALL_SIZE,
                                    isSkipSuggestionPrefix);
                    STimer.pop();
                    STimer.push("LocalDoorAllFieldSuggestionCommand retrieve " + distanceInKM);
                    List<Suggestion> streetSearchResults = retrieveStreetSuggestions(AddressSearcherFactory.getStreetSearcher(),
                            request,
                            context,
                            streetsByPrefix,
                            AddressType.STREET,
                            currentDoorNumber);
                    STimer.pop();

                    streetSuggestions.addAll(streetSearchResults);
                    // In the geohash branch, the first door number that yields any suggestion ends
                    // the loop.
                    if (streetSuggestions.size() >= MAX) {
                        break;
                    }
                }
            }

            context.putSuggestionsForTaskType(getTaskType(), streetSuggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException exceededException) {
            // On a timeout nothing is stored in the context and the cache step is disabled.
            STimer.push("LocalDoorAllFieldSuggestionCommand query timed out!");
            enableStreetSuggestionCacheFlag = false;
            STimer.pop();
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }

        // Uses the value from the last geohash iteration that set the flag.
        if(isSkipSuggestionPrefix) {
            enableStreetSuggestionCacheFlag = false;
        }

        // In CN, the cache step runs only when ENG is among the context languages.
        if (Region.is(Region.CN)) {
            if (!context.getLanguages().contains("ENG"))
                enableStreetSuggestionCacheFlag = false;
        }

        if(enableStreetSuggestionCacheFlag) {
            setSkipCache(CollectionUtils.size(streetSuggestions), query, request, context);
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.DOOR_LOCAL_ALLFIELD;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj =
                getlastTokenSpecialProcessingObject(request.getQuery(),
                request.getSearchMode());

        // Skips when the policy declines, or when the last token needs special processing, which
        // is the only case LocalDoorAllFieldAvoidPrefixSuggestionCommand accepts.
        return !policy.runDoorAllFieldSuggestionCommand(context, request) || lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded;
    }
}
