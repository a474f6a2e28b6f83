/*
 * Builds street suggestions for queries whose first term is numeric, searching street regions for
 * the states found at the user's position together with the length-3 geohash cells around that
 * position. isSkipSearch runs first as a gate. doSearch then lowercases the query and takes its
 * numeric first term as the street-name prefix. It runs the street searcher, turns the returned
 * map into suggestions, records the skip cache from the result count, and stores the list in the
 * shared SuggestionContext under DOOR_GLOBAL.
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
public class GlobalDoorSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    /**
     * Upper bound passed to the street searcher for how many streets to recall.
     */
    private static final int RECALL_SIZE = 5;
    /**
     * Geohash length used for the cells around the user, so the search area is a block of coarse
     * cells rather than one point.
     */
    private static final int GEOHASH_LEN_3 = 3;
    /**
     * Threshold handed to lessLimit for DOOR_LOCAL in isSkipSearch, so a single local result is
     * already enough to skip this global search.
     */
    private static final int MAX_NUM = 1;

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // The lowercased query feeds the street search and the skip cache, while isSkipSearch
        // works on the query as received.
        String query = request.getQuery().toLowerCase();

        try {
            // The same value is used as the prefix for getDoorStreetsByPrefix and is passed on to
            // retrieveStreetSuggestions, so both the search and the suggestion building see one
            // prefix.
            String streetNamePrefix = getFirstQueryTermNumeric(query);

            // convert the state admins into street search region
            AddressAdminSearcher adminSearcher = SearcherFactory.getAdminSearcher();
            // Region lookup depends only on the user's coordinates, not on the query, so two
            // queries from the same spot search the same regions.
            List streetAdminRegions = StreetRegionConfigHelper.convertStateToStreetRegion(adminSearcher.getStates(new GeoCode(request.getUserLat(), request.getUserLon()), 3));

            // geohashes around the user's position
            List<String> geohashes = GeohashHelper.getAdjacentGeohashes(request.getUserLat(), request.getUserLon(), GEOHASH_LEN_3);

            List<Suggestion> suggestions = new ArrayList<Suggestion>();

            Map streets = AddressSearcherFactory.getStreetSearcher().getDoorStreetsByPrefix(streetNamePrefix, streetAdminRegions, query, geohashes, RECALL_SIZE);
            List<Suggestion> streetSuggestions = retrieveStreetSuggestions(AddressSearcherFactory.getStreetSearcher(), request, context, streets, AddressType.STREET, streetNamePrefix);
            // A null or empty conversion result leaves suggestions empty, and the result count
            // then becomes 0.
            if (CollectionUtils.isNotEmpty(streetSuggestions)) {
                suggestions.addAll(streetSuggestions);
            }

            // The count comes from suggestions, so a search with no matching streets calls
            // setSkipCache with 0.
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);

            // put results
            context.putSuggestionsForTaskType(getTaskType(), suggestions);

        } catch (Exception e) {
            // Any failure, including runtime errors from the searchers, is rethrown as
            // SearchFlowException, and nothing is stored in the context for this task type.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.DOOR_GLOBAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String query = request.getQuery();

        // Skips unless lessLimit reports DOOR_LOCAL below MAX_NUM, the query has a numeric term,
        // and it has more than one token; for example "12" alone is skipped, while "12 main st"
        // runs when no local results exist.
        return !lessLimit(context, TaskType.DOOR_LOCAL, MAX_NUM) || !hasQueryTermNumeric(query) || queryTokenSize(query) <= 1;
    }
}
