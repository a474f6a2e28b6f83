/*
 * Suggests streets, and places on them, within the admin area already tagged in the context. It
 * looks up street regions around the user's position and searches streets by prefix inside those
 * regions. It turns the hits into street suggestions. When those fall short of the request limit,
 * it adds places found by each street's address. The combined list is stored in the context under
 * this command's task type, and the policy decides whether the command runs at all.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class AdminDoorSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    /**
     * Upper bound on street hits asked of the street searcher. It is not final, so anything in the
     * class could change it for every instance.
     */
    private static int RECALL_SIZE = 10;
    /**
     * Geohash length handed to getStreetRegions when building the regions the street search is
     * limited to.
     */
    private static final int GEOHASH_LEN_5 = 5;

    public AdminDoorSuggestionCommand(POISearcher searcher) {
        super(searcher);
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.ADMIN_DOOR;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = context.getQueryAfterRemovingTokens();
        // The derived term is passed both as the prefix to the door street search and as the
        // street name for building suggestions, while the full remaining query goes to the search
        // alongside it.
        String streetName = getFirstQueryTermNumeric(query);
        double userLat = request.getUserLat();
        double userLon = request.getUserLon();
        // Always false here, so the street searcher is asked for its non-V2 behaviour.
        boolean useV2 = false;
        try {
            Map<String, Object> tempResults = new HashMap<>();
            List<Suggestion> suggestions = new ArrayList<>();
            STimer.push("AdminDoorSuggestionCommand: Get Street Regions");
            // Regions come from the tagged admin area and the user's coordinates; the street
            // search below is confined to them.
            List regions = SuggestionQueryHelper.getStreetRegions(context.getAdminArea(), userLat, userLon, GEOHASH_LEN_5);
            STimer.pop();
            STimer.push("AdminDoorSuggestionCommand: Search Street");
            Map resultMap = AddressSearcherFactory.getStreetSearcher().getDoorStreetsByPrefix(streetName, regions, query, null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE, useV2);
            STimer.pop();
            STimer.push("AdminDoorSuggestionCommand: Retrieve the results");
            List<Suggestion> streetSuggestions = retrieveStreetSuggestions(AddressSearcherFactory.getStreetSearcher(), request, context, resultMap, AddressType.STREET, streetName);
            STimer.pop();
            if (CollectionUtils.isNotEmpty(streetSuggestions)) {
                suggestions.addAll(streetSuggestions);
                // The limit is checked once, before the loop, and not again inside it. With a
                // limit of 5 and 3 streets, each street still gets its place search, so the list
                // can end with more than 5 entries.
                if (suggestions.size() < request.getLimit()) {
                    for (Suggestion suggestion : streetSuggestions) {
                        STimer.push("AdminDoorSuggestionCommand: Search and Retrieve");
                        // Each street's address is searched with a count of 1, so each street
                        // contributes whatever suggestions that single search yields.
                        List<Suggestion> places = retrievePlacesSuggestions(request, poiSearcher.searchByAddress(suggestion.getAddress(), 1));
                        STimer.pop();
                        suggestions.addAll(places);
                    }
                }
            }
            // The list is stored even when empty, so later steps see this task type as having run.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the steps above, including the timer calls, is reported to the search
            // flow as a SearchFlowException carrying the original cause.
            throw new SearchFlowException(e, e.getMessage());
        }

    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        return !policy.runAdminDoorCommand(context, request);
    }

}
