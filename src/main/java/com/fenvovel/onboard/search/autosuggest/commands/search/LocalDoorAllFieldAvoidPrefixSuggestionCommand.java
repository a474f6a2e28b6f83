/*
 * Suggests streets for a query that contains a door number when the last query token needs special
 * handling, searching geohash blocks around the user with prefix matching skipped. isSkipSearch
 * decides whether the command runs, and along the way it stores the last-token processing result
 * in an instance field that doSearch reads. isSkipSearch must therefore be called before doSearch
 * on the same instance. doSearch first searches with the modified query and keeps only the
 * suggestions that match the processed tokens. If none survive, it repeats the search with the
 * full lowercased query and no filter, then stores the suggestions in the context under this
 * command's task type.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.search.TimeLimitingCollector;

public class LocalDoorAllFieldAvoidPrefixSuggestionCommand extends AbstractSuggestionSearchCommand {
    /**
     * Radius around the user's position that bounds the geohash blocks of length 5 passed to each
     * search.
     */
    private double distanceInKM;
    /**
     * Suggestion count at which both door-candidate loops stop; with 1, the first door that yields
     * any suggestion ends the loop.
     */
    private static final int MAX = 1;

    /**
     * isSkipSearch assigns this field and doSearch reads it; while it is null, doSearch returns
     * without searching or storing anything.
     */
    private LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj = null;

    public LocalDoorAllFieldAvoidPrefixSuggestionCommand(double distanceInKM) {
        this.distanceInKM = distanceInKM;
    }

    @Override protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery().toLowerCase(Locale.ROOT);
        // Both searches in this command pass true, so the searcher is asked to skip prefix
        // matching every time.
        boolean skipPrefix = true;
        if (null == lastTokenProcessedSpeciallyObj)
            return;
        // The door candidates and the fallback search use the original lowercased query, while the
        // first pass uses the modified query produced for the last token.
        String previousQuery = query;
        query = lastTokenProcessedSpeciallyObj.modifiedQuery;
        try {
            List<String> doorNumberCandidates = getAllDoorNumberCandidates(previousQuery);
            double lat = request.getUserLat();
            double lon = request.getUserLon();

            // Index areas come from the admin area and the user position and are shared by every
            // door search below.
            List<IndexArea> streetIndexAreas = SuggestionQueryHelper.getStreetIndexAreas(context.getAdminArea(), lat, lon);

            List<Suggestion> suggestions = new ArrayList<>();
            Map<IndexArea, List<Integer>> doorStreetsAllField = null;
            // Door candidates are tried in order; each search is bounded by the radius blocks,
            // passes null in place of an admin area and asks for ALL_FIELD_RECALL_SIZE results.
            for (String door : doorNumberCandidates) {
                STimer.push("LocalDoorAllFieldAvoidPrefixSuggestionCommand: search with doorPart");
                try {
                    doorStreetsAllField = AreaAddressSearcherFactory.getStreetSearcher()
                        .getDoorStreetsAllFieldByPrefix(door, streetIndexAreas, query, request.getSearchMode(),
                            GeohashHelper.getGeohashBlocksByRadius(lat, lon, distanceInKM, GEOHASH_LEN_5), null,
                            context.getLanguages(), ALL_FIELD_RECALL_SIZE, skipPrefix);
                } finally {
                    STimer.pop();
                }
                STimer.push("LocalDoorAllFieldAvoidPrefixSuggestionCommand: retrieve with doorPart");
                List<Suggestion> retrieveSuggestions = retrieveStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(),
                    request, context, doorStreetsAllField, AddressType.STREET, door);
                STimer.pop();
                // Counts matches for this door only; the post-increment compares before counting,
                // so with ALL_FIELD_MAX_RECALL of 3 the first three matches are added and later
                // ones only raise the counter.
                int maxCount = 0;
                for(Suggestion suggestion : retrieveSuggestions){
                    // A suggestion is kept only when checkMatchFound accepts it against the token
                    // set without its last character and the specially processed last token.
                    if(checkMatchFound(suggestion, lastTokenProcessedSpeciallyObj.tokenSetWithoutLastCharacter, lastTokenProcessedSpeciallyObj.lastToken)){
                        if(maxCount++ < ALL_FIELD_MAX_RECALL)
                            suggestions.add(suggestion);
                    }
                }
                // Once any filtered suggestion exists, the remaining door candidates are not
                // searched.
                if(suggestions.size() >= MAX)
                    break;
            }
            // Only records a trace marker and writes a console line; the suggestions are not
            // changed.
            if(suggestions.size()!=0 && lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded){
                STimer.push("SpecialLogic-LocalDoorAllfield");
                System.out.println("Search successful using a single term last token!");
                STimer.pop();

            }
            // Fallback when the filtered pass found nothing: the same per-door search with the
            // original query, recall limited to ALL_FIELD_MAX_RECALL, a null street type-ahead and
            // no match filter.
            if(suggestions.size()==0){
                for (String door : doorNumberCandidates) {
                    STimer.push("LocalDoorAllFieldAvoidPrefixSuggestionCommand-2: search with doorPart");
                    try {
                        doorStreetsAllField = AreaAddressSearcherFactory.getStreetSearcher()
                                .getDoorStreetsAllFieldByPrefix(door, streetIndexAreas, previousQuery, request.getSearchMode(),
                                        GeohashHelper.getGeohashBlocksByRadius(lat, lon, distanceInKM, GEOHASH_LEN_5), null,
                                        context.getLanguages(), ALL_FIELD_MAX_RECALL, skipPrefix);
                    } finally {
                        STimer.pop();
                    }
                    STimer.push("LocalDoorAllFieldAvoidPrefixSuggestionCommand-2: retrieve with doorPart");
                    suggestions.addAll(retrieveStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(),
                            request, context, doorStreetsAllField, AddressType.STREET, null));
                    STimer.pop();
                    if(suggestions.size() >= MAX)
                        break;
                }

            }
            // Runs even when both passes found nothing, so an empty list is stored for this task
            // type and the command type is still set.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // On timeout only a trace marker is recorded; nothing is stored, the active command
            // type is left as it was and no exception reaches the caller.
            STimer.push("LocalDoorAllFieldAvoidPrefixSuggestionCommand query timed out!");
            STimer.pop();

        } catch (Exception e) {
            // Any other failure, including one from the searcher or from checkMatchFound, is
            // rethrown wrapped with its message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override public TaskType getTaskType() {
        return TaskType.DOOR_LOCAL_ALLFIELD_SPL_AVOID_PREFIX;
    }

    @Override protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Works on the raw query. When a door candidate exists, splitting around the first
        // candidate must give exactly two street tokens and the second must hold several terms;
        // otherwise the command is skipped before the field is assigned.
        List<String> allDoorNumberCandidates = getAllDoorNumberCandidates(request.getQuery());
        if(allDoorNumberCandidates.size() > 0) {
            List<String> streetToken = AreaStreetSearcher.splitToStreetToken(request.getQuery(), allDoorNumberCandidates.get(0));
            if (streetToken.size() != 2)
                return true;
            if (!StringFuncs.hasMultiTerms(streetToken.get(1)))
                return true;
        }

        // Reached when there are no door candidates or both token checks passed; doSearch reuses
        // this object instead of recomputing it.
        lastTokenProcessedSpeciallyObj = getlastTokenSpecialProcessingObject(request.getQuery(), request.getSearchMode());

        // Skipped when the policy declines, when the last token needs no special processing, or in
        // the CN region.
        return !policy.runDoorAllFieldSuggestionCommand(context, request) || !lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded || Region.is(Region.CN);
    }
}
