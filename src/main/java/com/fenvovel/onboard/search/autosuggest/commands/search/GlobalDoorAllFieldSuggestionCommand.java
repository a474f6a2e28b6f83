/*
 * Suggests street addresses that begin with a house number, searched across the states around the
 * user rather than only locally. doSearch takes the leading numeric token of the lowercased query
 * as the door number. It looks up the states near the user's position at geohash length 3, maps
 * them to street regions, and collects the adjacent geohashes. These go to the street searcher,
 * whose door-street map is turned into STREET suggestions and stored in the context under
 * DOOR_GLOBAL_ALLFIELD. isSkipSearch decides first whether any of this runs.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@Deprecated
public class GlobalDoorAllFieldSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    /**
     * Number of candidates the street searcher is asked to recall for one query.
     */
    private static final int RECALL_SIZE = 5;
    /**
     * Geohash precision used both for finding nearby states and for listing adjacent cells, so the
     * two searches cover the same coarse area.
     */
    private static final int GEOHASH_LEN_3 = 3;
    /**
     * Once the context already holds this many suggestions, isSkipSearch stops this command from
     * running.
     */
    private static final int MAX_NUM = 1;
    /**
     * Limit handed to lessLimit for the DOOR_LOCAL_ALLFIELD task when deciding whether to skip.
     */
    private static final int MAX_LIMIT = 1;

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> reqWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> respWrapper) throws SearchFlowException {
        SuggestionRequest request = reqWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The query is lowercased once here, so both the door extraction and the street prefix
        // search see the same lowercase text.
        String query = request.getQuery().toLowerCase();

        try {
            // This is null when the first token is not all digits. Nothing here checks for that,
            // because isSkipSearch already requires a numeric first term.
            String door = getDoorNumber(query);
            AddressAdminSearcher addressAdminSearcher = SearcherFactory.getAdminSearcher();
            double userLat = request.getUserLat();
            double userLon = request.getUserLon();
            // States are found around the user's own coordinates, not around any place named in
            // the query.
            List states = addressAdminSearcher
                    .getStates(new GeoCode(userLat, userLon), GEOHASH_LEN_3);
            // The street searcher works on street regions rather than states, so the states are
            // converted before the search.
            List streetRegions = StreetRegionConfigHelper.convertStateToStreetRegion(states);
            List<String> geoHashes = GeohashHelper.getAdjacentGeohashes(userLat, userLon, GEOHASH_LEN_3);
            // This is passed as false, so the street searcher is always called in its non-numeric
            // mode from this command.
            boolean isNumeric = false;
            List<Suggestion> suggestions = new ArrayList<>();

            Map doorStreetMap = AddressSearcherFactory.getStreetSearcher()
                    .getDoorStreetsAllFieldByPrefix(door, streetRegions, query, request.getSearchMode(),
                                                    geoHashes, context.getAdminArea(), context.getLanguages(),
                                                    RECALL_SIZE, isNumeric);
            // A second street searcher is taken from the factory. The raw map from
            // getDoorStreetsAllFieldByPrefix is converted with the door number so the results can
            // be built as STREET suggestions.
            List<Suggestion> doorStreetResults = retrieveStreetSuggestions(AddressSearcherFactory.getStreetSearcher(),
                                                                           request, context, doorStreetMap,
                                                                           AddressType.STREET, door);
            // Only a non-empty result is added, so suggestions stays an empty list rather than
            // null when nothing matched.
            if (CollectionUtils.isNotEmpty(doorStreetResults)) {
                suggestions.addAll(doorStreetResults);
            }
            // The cache decision is based on the final suggestion count, so it must run after all
            // results are gathered.
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);

            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (Exception e) {
            // Any failure, including a null from the searchers, reaches the caller as a
            // SearchFlowException carrying the original cause.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.DOOR_GLOBAL_ALLFIELD;
    }

    /**
     * The first token is only separated at a plain space. For example, "  12 main st " trims to
     * "12 main st", the first space is at index 2, and the result is "12". For "12a main" the
     * token "12a" is not numeric, so the result is null.
     */
    protected static String getDoorNumber(String query) {
        query = query.trim();
        int spaceIndex = query.indexOf(" ");
        String door;
        if (spaceIndex < 0) {
            door = query;
        } else {
            door = query.substring(0, spaceIndex);
        }
        //TODO: just simple check if it is numeric
        if (StringUtils.isNumeric(door)) {
            return door;
        } else {
            return null;
        }
    }


    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> respWrapper) {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery();

        // The search is skipped if the context already has at least one suggestion, if lessLimit
        // fails for DOOR_LOCAL_ALLFIELD, if the first term is not numeric, or if there are at most
        // two tokens. So "12 main" is skipped, while "12 main st" can run.
        return context.getSize() >= MAX_NUM
                || !lessLimit(context, TaskType.DOOR_LOCAL_ALLFIELD, MAX_LIMIT)
                || !isFirstQueryTermNumeric(query)
                || queryTokenSize(query) <= 2;
    }
}
