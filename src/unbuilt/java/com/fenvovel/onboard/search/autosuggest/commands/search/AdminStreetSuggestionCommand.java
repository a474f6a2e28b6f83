/*
 * Suggests streets for the admin area tagged in the context. It finds street regions around the
 * user's position, searches streets by prefix with the query left after tagging, converts the hits
 * into admin street suggestions and stores them under this command's task type. The policy decides
 * whether the command runs, and any failure becomes a SearchFlowException.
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
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdminStreetSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    /**
     * Upper bound on street hits asked of the street searcher. It is not final, so anything in the
     * class could change it for every instance.
     */
    private static int RECALL_SIZE = 10;
    /**
     * Geohash length handed to getStreetRegions to build the search regions.
     */
    private static final int GEOHASH_LEN_5 = 5;

    @Override
    protected TaskType getTaskType() {
        return TaskType.ADMIN_STREET;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = context.getQueryAfterRemovingTokens();
        try {
            Map<String, Object> tempResults = new HashMap<>();
            List<Suggestion> suggestions = new ArrayList<>();
            // Always false here, so the street searcher is asked for its non-V2 behaviour.
            boolean useV2 = false;
            double userLat = request.getUserLat();
            double userLon = request.getUserLon();
            STimer.push("AdminStreetSuggestionCommand: Get street regions");
            List regions = SuggestionQueryHelper.getStreetRegions(context.getAdminArea(), userLat, userLon, GEOHASH_LEN_5);
            STimer.pop();

            STimer.push("AdminStreetSuggestionCommand: Search street");
            // Unlike the door variant, no separate street term is derived; the whole remaining
            // query is the prefix, and the fourth argument is null.
            Map resultMap = AddressSearcherFactory.getStreetSearcher().getStreetsByPrefix(regions, query, null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE, useV2);
            STimer.pop();

            STimer.push("AdminStreetSuggestionCommand: Retrieve the street suggestions");
            // The last argument is null because no separate street name was derived for this
            // search.
            suggestions.addAll(retrieveAdminStreetSuggestions(AddressSearcherFactory.getStreetSearcher(), request, context, resultMap, AddressType.STREET, null));
            STimer.pop();

            // Stored even when empty, so later steps see this task type as having run.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }

    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        return !policy.runAdminStreetCommand(context, request);
    }
}
