/*
 * Suggests cities near the user by combining a text prefix with the geohash cells around the
 * user's position, using the admin searcher passed to the constructor. doSearch uses a zip-aware
 * prefix lookup when the first query term is numeric and a plain city-prefix lookup otherwise.
 * When the chosen lookup returns nothing, it falls back to a city/state prefix lookup. Hits become
 * CITY address suggestions, which are stored in the context under CITY_LOCAL. isSkipSearch runs
 * the command only for admin searches whose first query term is not numeric.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Handle local city suggestion tasks using the admin searcher.
 */
public class LocalCitySuggestionCommand extends AbstractSuggestionSearchCommand {
    /**
     * Result limit passed to every searcher call in doSearch.
     */
    private static final int RECALL_SIZE = 5;
    /**
     * Geohash precision for the user's cell and its neighbours; shorter hashes cover larger areas.
     */
    private static final int GEOHASH_LEN = 4;

    public LocalCitySuggestionCommand(AddressAdminSearcher adminSearcher) {
        // The base class holds the searcher, which doSearch reaches as adminSearcher.
        super(adminSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context,
            ResponseWrapper<SuggestionResponse> response) throws SearchFlowException {
        SuggestionRequest req = request.getRequest();
        SuggestionContext cont = context.getContext();
        // The query must be non-null; this line sits outside the try, so a failure here is not
        // wrapped in SearchFlowException.
        String query = req.getQuery().toLowerCase();

        try {
            // The adjacent cells around the user's coordinates restrict every lookup below to the
            // user's area.
            List<String> g29 = GeohashHelper.getAdjacentGeohashes(req.getUserLat(), req.getUserLon(), GEOHASH_LEN);
            List cacheResults = null;
            
            String numericTerm = getFirstQueryTermNumeric(query);
            // Both checks are needed: the helper can return null, and only an all-digit term takes
            // the zip branch, e.g. "941" would, while "9a" would be rejected by isNumeric.
            if(numericTerm != null && StringUtils.isNumeric(numericTerm)) {
                // The zip lookup receives both the numeric term and the whole lowercased query.
                cacheResults = adminSearcher.getCityPrefixZip(numericTerm, query, g29, RECALL_SIZE, cont.getCountries());
            }
            else {
                cacheResults = adminSearcher.getCitiesByPrefix(query, g29, RECALL_SIZE, cont.getCountries());
            }
            
            if (cacheResults.size() == 0) { // fall back to city/state prefix match when nothing was found
                // Replaces the empty result from either branch, so a miss on the city or zip
                // prefix is decided by the city/state match.
                cacheResults = adminSearcher.getPrefixCityState(query, g29, RECALL_SIZE, cont.getCountries());
            }
            // Every hit is tagged as a CITY address suggestion.
            List<Suggestion> sug = retrieveAddressSuggestions(req, cacheResults, AddressType.CITY);
            // Runs on every successful search, since this command has no timeout branch.
            setSkipCache(CollectionUtils.size(sug), query, req, cont);
            cont.putSuggestionsForTaskType(getTaskType(), sug);
        }
        catch (Exception e) {
            // Geohash, searcher, conversion and context errors all surface as one
            // SearchFlowException.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.CITY_LOCAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context,
            ResponseWrapper<SuggestionResponse> response) {
    	SuggestionRequest req = request.getRequest();
    	SuggestionContext cont = context.getContext();
        String query = req.getQuery();
        // Skipped for non-admin searches, and also for admin searches whose first term counts as
        // numeric.
        return !cont.isAdminSearch() || isFirstQueryTermNumeric(query);
    }
}
