/*
 * Suggests addresses of type KOR_OLD_ADDRESS near the user by combining a door-number part with
 * the rest of the query. doSearch first splits the door part out of the query with getSanDoorPart,
 * keeps an escaped form of it for the searcher, and uses the remaining text as the query. With no
 * admin area, it walks distanceRangeArray and stops at the first distance that yields suggestions.
 * With an admin area, it runs a single search filtered by that area. In both cases, the street
 * searcher from AreaAddressSearcherFactory performs the search and the conversion, and the result
 * is stored in the context under LOCAL_LOCALITY_DOOR.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@Deprecated
public class LocalLocalityDoorSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String query = request.getQuery();
        String sanDoor = null;

        try {
            // If getSanDoorPart returns a blank result, the query is left as it is and the escaped
            // door part stays null.
            sanDoor = getSanDoorPart(query);
            String sanDoorEscape = null;
            if(StringUtils.isNotBlank(sanDoor)) {
                sanDoorEscape = getSanDoorPartEscHypen(sanDoor);
                // Every occurrence of the door part is removed before trimming. For example, if
                // "abc 12-3" yields "12-3", the query that is searched becomes "abc".
                query = StringUtils.replace(query, sanDoor, "").trim();
            }

            double lat = request.getUserLat();
            double lon = request.getUserLon();

            // search with admin area,
            // or search without admin area over the distance ranges, nearest first

            STimer.push("LocalSublocalitySuggestionCommand:Get street regions");
            // Street index areas serve both branches; they are looked up with the admin area,
            // which may be null, and the user's coordinates.
            List<IndexArea> indexAreas = SuggestionQueryHelper.getStreetIndexAreas(context.getAdminArea(), lat, lon);
            STimer.pop();

            Map<IndexArea, List<Integer>> addresses = null;
            List<Suggestion> suggestions = new ArrayList<Suggestion>();
            if(context.getAdminArea() == null) {
                for (double distance : distanceRangeArray) {
                    // The policy decides skipPrefix from the remaining query and the raw door
                    // part; the admin-area branch always passes false instead.
                    boolean skipPrefix = policy.skipPrefixForLocalDoor(query, sanDoor);

                    List<String> alreadyProcessedGeohashes = getAlreadyProcessedGeohashes(distance, lat, lon, GEOHASH_LEN_5);
                    List<String> geohashBlocks = GeohashHelper.getGeohashBlocksByRadius(lat, lon, distance, GEOHASH_LEN_5);
                    // Both lists use GEOHASH_LEN_5 blocks. Any block that
                    // getAlreadyProcessedGeohashes returns for this distance is dropped, so only
                    // the remaining blocks are searched at this distance.
                    geohashBlocks.removeAll(alreadyProcessedGeohashes);
                    // A ring with no new blocks is skipped and the next ring is tried. Every
                    // earlier ring was empty, since a non-empty one breaks out of the loop.
                    if(geohashBlocks.size() < 1) continue;

                    STimer.push("LocalSublocalitySuggestionCommand:Search with " + distance);
                    // The admin argument is null, so the remaining geohash blocks bound the
                    // search. The escaped door part and the trimmed query go in, and the result
                    // comes back as integer lists keyed by index area, with RECALL_SIZE passed as
                    // the recall size.
                    addresses = AreaAddressSearcherFactory.getStreetSearcher().getDongDoorByPrefix(sanDoorEscape,
                            indexAreas, query, geohashBlocks, null, context.getLanguages(), RECALL_SIZE, skipPrefix);
                    STimer.pop();

                    STimer.push("LocalSublocalitySuggestionCommand:Retrieve the results");
                    // The conversion receives the unescaped door part and the fixed
                    // KOR_OLD_ADDRESS type.
                    suggestions = retrieveLocalityDoorSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), request,
                            context, addresses, AddressType.KOR_OLD_ADDRESS, sanDoor);
                    STimer.pop();
                    // A ring's empty result is replaced by the next ring's. If no ring finds
                    // anything, the last searched ring's list is stored; if no ring is searched, the
                    // initial empty list is stored.
                    if (CollectionUtils.isNotEmpty(suggestions)) break;
                }
            } else {
                STimer.push("LocalSublocalitySuggestionCommand: Search with admin");
                // With an admin area there is no distance loop. The geohash list is null, the
                // admin area filters the search, and skipPrefix is always false.
                addresses = AreaAddressSearcherFactory.getStreetSearcher().getDongDoorByPrefix(sanDoorEscape,
                        indexAreas, query, null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE, false);
                STimer.pop();

                STimer.push("LocalSublocalitySuggestionCommand:Retrieve the results");
                suggestions = retrieveLocalityDoorSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), request,
                        context, addresses, AddressType.KOR_OLD_ADDRESS, sanDoor);
                STimer.pop();
            }
            // The list is stored even when it is empty.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (Exception e) {
            // Any failure, including one from the door-part helpers, is rethrown as
            // SearchFlowException with the original message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.LOCAL_LOCALITY_DOOR;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // The search is skipped whenever the policy declines to run this command for this context
        // and request.
        if(!policy.runLocalLocalityDoorSuggestionCommand(context, request)) {
            return true;
        }
        return false;
    }
}
