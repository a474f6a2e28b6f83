/*
 * Suggests streets for a query that contains a door number by searching all fields of the street
 * index. The search runs either inside the context's admin area or within geohash blocks around
 * the user that getAlreadyProcessedGeohashes does not return. doSearch trims the road type from
 * the query, tries each door candidate and stores the suggestions under this command's task type.
 * It then passes the result count to setSkipCache unless one of the cache rules turns that off.
 * isSkipSearch runs the command only when the last query token needs no special processing, the
 * reverse of the condition required by LocalDoorAllFieldAvoidPrefixSuggestionCommand.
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
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.TimeLimitingCollector;

public class LocalDoorAllFieldSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    /**
     * Radius used to build the geohash blocks of length 5 searched when the context has no admin
     * area.
     */
    private double distanceInKM;
    /**
     * Ends the geohash-branch loop once one suggestion exists; the admin-area branch has no such
     * check and searches every door candidate.
     */
    private static final int MAX = 1;
    
    public LocalDoorAllFieldSuggestionCommand(double distanceInKM) {
        this.distanceInKM = distanceInKM;
    }
    
    @Override protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery().toLowerCase(Locale.ROOT);
        // Reassigned per door in the geohash branch, so after the loop it holds the value for the
        // last door searched, and that value drives the cache rule below.
        boolean skipPrefix = false;
        // A timeout, a prefix-skipping search or the CN non-English rule clears this flag;
        // setSkipCache is called only while it is still true.
        boolean cacheEnable = true;
        List<Suggestion> suggestions = new ArrayList<>();
        Map<IndexArea, List<Integer>> searchResult = null;
        double lat = request.getUserLat();
        double lon = request.getUserLon();
        try {
            // Door candidates come from the trimmed query, and the same trimmed query goes to the
            // searcher and to setSkipCache.
            query = trimRoadType(context, query);
            List<String> doorNumberCandidates = getAllDoorNumberCandidates(query);
            List<IndexArea> streetIndexAreas = SuggestionQueryHelper.getStreetIndexAreas(context.getAdminArea(), lat, lon);
            for (String door : doorNumberCandidates) {
                // With an admin area, an empty geohash list is passed, the admin area bounds the
                // search, prefix matching is kept and the recall size is RECALL_SIZE.
                if (context.getAdminArea() != null) {
                    STimer.push("LocalDoorAllFieldSuggestionCommand: search without admin");
                    searchResult = AreaAddressSearcherFactory.getStreetSearcher()
                        .getDoorStreetsAllFieldByPrefix(door, streetIndexAreas, query, request.getSearchMode(), Collections.EMPTY_LIST,
                            context.getAdminArea(), context.getLanguages(), RECALL_SIZE,skipPrefix);
                    STimer.pop();
                    STimer.push("LocalDoorAllFieldSuggestionCommand: retrieve without admin");
                    suggestions.addAll(retrieveStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), request, context,
                        searchResult, AddressType.STREET, door));
                    STimer.pop();
                } else {
                    // The blocks searched are those within the radius minus the ones
                    // getAlreadyProcessedGeohashes returns for this radius and position.
                    List<String> allProcessedGeohashes = getAlreadyProcessedGeohashes(distanceInKM, lat, lon, GEOHASH_LEN_5);
                    List<String> finalGeohashes = GeohashHelper.getGeohashBlocksByRadius(lat, lon, distanceInKM, GEOHASH_LEN_5);
                    finalGeohashes.removeAll(allProcessedGeohashes);
                    // When no block is left, this door is passed over with continue and nothing is
                    // searched for it.
                    if (finalGeohashes.size() < 1) {
                        continue;
                    }
                    // The policy decides per door whether the searcher skips prefix matching.
                    skipPrefix = policy.skipPrefixForLocalDoorAllfield(request, door);
                    STimer.push("LocalDoorAllfield: searching with " + distanceInKM);
                    searchResult = AreaAddressSearcherFactory.getStreetSearcher()
                            .getDoorStreetsAllFieldByPrefix(door, streetIndexAreas, query, request.getSearchMode(), finalGeohashes,
                                    null, context.getLanguages(), RECALL_SIZE,skipPrefix);
                    STimer.pop();
                    STimer.push("LocalDoorAllFieldSuggestionCommand retrieve " + distanceInKM);
                    suggestions.addAll(retrieveStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), request,
                            context, searchResult, AddressType.STREET, door));
                    STimer.pop();
                    // Stop after the first door that produced any suggestion.
                    if(suggestions.size() >= MAX)
                        break;
                }
            }

            // Stored even when empty; the timeout path below skips this store.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // On timeout no suggestions are stored and the command type is not set, but execution
            // continues to the cache checks with caching already disabled.
            STimer.push("LocalDoorAllFieldSuggestionCommand query timed out!");
            cacheEnable = false;
            STimer.pop();
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }

        // Results of a search that skipped the prefix are not cached.
        if(skipPrefix){
            cacheEnable = false;
        }

        // We shouldn't use cache for CN region, non-English users when setSkipCache is enabled.
        if(Region.is(Region.CN) && !context.getLanguages().contains("ENG")) {
            cacheEnable = false;
        }

        if(cacheEnable){
            // suggestions is created before the try and never reassigned, so the count is never
            // taken from null.
            int suggestionSize = CollectionUtils.size(suggestions);
            setSkipCache(suggestionSize, query, request, context);
        }
    }

    @Override public TaskType getTaskType() {
        return TaskType.DOOR_LOCAL_ALLFIELD;
    }

    @Override protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Computed from the raw query and used only for the skip decision.
        LastTokenSpecialProcessing lastTokenSpecialProcessing = getlastTokenSpecialProcessingObject(request.getQuery(), request.getSearchMode());
        // Skipped when the policy declines or when the last token needs special processing; that
        // case is left to the avoid-prefix variant, which runs only then.
        return !policy.runDoorAllFieldSuggestionCommand(context, request) || lastTokenSpecialProcessing.isLastTokenSpecialProcessingNeeded;
    }
}
