/*
 * Suggests door-level street addresses near the user. A door part that getSanDoorPart finds in the
 * query is removed from the query and also kept in a hyphen-escaped form, and both are sent to the
 * street searcher's getDongDoorByPrefix with the street index areas for the admin area or user
 * position. Without an admin area the search grows ring by ring over geohash cells of length
 * GEOHASH_LEN_5 and stops at the first ring that yields suggestions; with one, a single search
 * bounded by the admin area runs. Results are converted as KOR_OLD_ADDRESS and stored under
 * LOCAL_CITY_DOOR.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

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
public class LocalCityDoorSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> parentRequest, ContextWrapper<SuggestionContext> shardContext,
                           ResponseWrapper<SuggestionResponse> response) throws SearchFlowException {
        SuggestionRequest suggestionRequest = parentRequest.getRequest();
        SuggestionContext suggestionContext = shardContext.getContext();
        String query = suggestionRequest.getQuery();
        List regionList = null;

        String dongDoorPart = null;
        String escapeDoorPart = null;

        try{
            dongDoorPart = getSanDoorPart(query);

            // With no door part, escapeDoorPart stays null and the query is searched unchanged;
            // otherwise the door text is removed and the rest trimmed.
            if(StringUtils.isNotBlank(dongDoorPart)){
                escapeDoorPart = getSanDoorPartEscHypen(dongDoorPart);
                query = StringUtils.replace(query, dongDoorPart, "").trim();
            }

            double userLat = suggestionRequest.getUserLat();
            double userLon = suggestionRequest.getUserLon();

            STimer.push("LocalCityDoorSuggestionCommand: Get street regions");
            // The street index areas are computed once and reused by every ring.
            regionList = SuggestionQueryHelper.getStreetIndexAreas(suggestionContext.getAdminArea(), userLat, userLon);
            STimer.pop();

            boolean skipPrefix = false;
            List<Suggestion> suggestions = new ArrayList<>();
            if(suggestionContext.getAdminArea() == null) {
                for(double rangeInKm : distanceRangeArray){
                    // The prefix-skip flag is taken from the policy, using the stripped query and
                    // the door part; the admin branch never asks and passes false.
                    skipPrefix = this.policy.skipPrefixForLocalDoor(query, dongDoorPart);

                    // only query the geohashes not covered by the previous range
                    List<String> geohashesAlreadyQueried = getAlreadyProcessedGeohashes(rangeInKm, userLat, userLon, GEOHASH_LEN_5);
                    // Removing cells already covered by the previous radius means each ring
                    // queries only its new band: ranges r1 then r2 first query the r1 disc, then
                    // only the cells between r1 and r2.
                    List<String> guranteedGeohashes = GeohashHelper.getGeohashBlocksByRadius(userLat, userLon, rangeInKm, GEOHASH_LEN_5);
                    guranteedGeohashes.removeAll(geohashesAlreadyQueried);

                    // A range with no new cells is skipped and the next range is tried.
                    if (guranteedGeohashes.size() < 1) {
                        continue;
                    }
                    STimer.push("LocalCityDoorSuggestionCommand with " + rangeInKm);
                    Map dongDoorMap = AreaAddressSearcherFactory.getStreetSearcher()
                            .getDongDoorByPrefix(escapeDoorPart, regionList, query, guranteedGeohashes, null,
                                    suggestionContext.getLanguages(), RECALL_SIZE, skipPrefix);
                    STimer.pop();
                    STimer.push("LocalCityDoorSuggestionCommands the results");
                    // Each searched ring replaces suggestions, so the ring that ends the loop
                    // supplies the result; if no ring yields any, the last searched ring's empty
                    // list is kept.
                    suggestions = retrieveLocalityDoorSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), suggestionRequest, suggestionContext, dongDoorMap, AddressType.KOR_OLD_ADDRESS, dongDoorPart);
                    STimer.pop();
                    if (CollectionUtils.isNotEmpty(suggestions)) {
                        break;
                    }
                }
            }else {
                STimer.push("LocalCityDoorSuggestionCommand: Search with admin");
                // With an admin area the geohash list is null and the admin area bounds the search
                // in one pass.
                Map dongDoorMap = AreaAddressSearcherFactory.getStreetSearcher()
                        .getDongDoorByPrefix(escapeDoorPart, regionList, query, null, suggestionContext.getAdminArea(),
                                suggestionContext.getLanguages(), RECALL_SIZE, skipPrefix);
                STimer.pop();
                STimer.push("LocalCityDoorSuggestionCommand the results");
                suggestions = retrieveLocalityDoorSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), suggestionRequest, suggestionContext, dongDoorMap, AddressType.KOR_OLD_ADDRESS, dongDoorPart);
                STimer.pop();
            }

            // The list is stored even when empty.
            suggestionContext.putSuggestionsForTaskType(getTaskType(), suggestions);
        }catch (Exception e){
            // Any failure, including from the street searcher, is rethrown as SearchFlowException
            // carrying the original message.
            throw new SearchFlowException(e, e.getMessage());
        }



    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.LOCAL_CITY_DOOR;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> parentRequest, ContextWrapper<SuggestionContext> shardContext, ResponseWrapper<SuggestionResponse> response) {



        SuggestionRequest request = parentRequest.getRequest();
        SuggestionContext context = shardContext.getContext();
        // Skipped whenever the policy's runLocalCityDoorSuggestionCommand returns false.
        if (!policy.runLocalCityDoorSuggestionCommand(context, request)) {
            return true;
        }
        return false;
    }


}
