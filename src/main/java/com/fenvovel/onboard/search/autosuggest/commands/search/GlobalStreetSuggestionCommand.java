/*
 * Builds global street suggestions from a plain prefix search over street regions for the states
 * at the user's position and over the length-3 geohash cells around it. isSkipSearch stops the
 * command when the context already holds as many suggestions as the request limit or when
 * DOOR_GLOBAL results are present. doSearch converts the searcher's map into suggestions and sets
 * the skip cache from their count. It then stores them under STREET_GLOBAL for later steps to read
 * from the shared context.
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

@Deprecated
public class GlobalStreetSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    /**
     * Maximum number of streets requested from getStreetsByPrefix.
     */
    private static final int RECALL_SIZE = 5;
    /**
     * Geohash length for the cells adjacent to the user's position that limit the search.
     */
    private static final int GEOHASH_LEN_3 = 3;


    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String query = request.getQuery().toLowerCase();
        // Kept false, so the prefix search treats the final query term as a prefix rather than
        // requiring a whole term.
        boolean isFullTerm = false;

        try {
            // convert the state admins into street search region
            AddressAdminSearcher adminSearcher = SearcherFactory.getAdminSearcher();
            // The state lookup uses only the user's latitude and longitude; the resulting street
            // regions scope the search.
            List streetAdminRegions = StreetRegionConfigHelper.convertStateToStreetRegion(adminSearcher.getStates(new GeoCode(request.getUserLat(), request.getUserLon()), 3));

            List<String> geohashes = GeohashHelper.getAdjacentGeohashes(request.getUserLat(), request.getUserLon(), GEOHASH_LEN_3);

            List<Suggestion> suggestions = new ArrayList<Suggestion>();

            // The raw Map from the searcher is handed straight to retrieveStreetSuggestions
            // without inspection here.
            Map streets = AddressSearcherFactory.getStreetSearcher().getStreetsByPrefix(streetAdminRegions, query, geohashes, RECALL_SIZE, isFullTerm);
            // A null prefix is passed because this search is not keyed on a leading term.
            List<Suggestion> streetSuggestions = retrieveStreetSuggestions(AddressSearcherFactory.getStreetSearcher(), request, context, streets, AddressType.STREET, null);
            if ( CollectionUtils.isNotEmpty(streetSuggestions) ) {
                suggestions.addAll(streetSuggestions);
            }

            // The count is taken after the null/empty guard, so no hits gives a count of 0.
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);

            // put results
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (Exception e) {
            // Wraps every failure, including runtime ones, so the context keeps no STREET_GLOBAL
            // entry from this run.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.STREET_GLOBAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        // The request's limit is compared with the context's current size, so a limit of 5 with 5
        // suggestions already gathered skips this command.
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery();

        // skip if there are already enough results or global door suggestions exist
        return context.getSize() >= request.getLimit() || !lessLimit(context, TaskType.DOOR_GLOBAL, 1);
    }
}
