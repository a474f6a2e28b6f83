/*
 * Suggests cities near the user by prefix-matching the lower-cased query with the admin searcher,
 * restricted to geohash cells around the user's position. doSearch uses a zip-aware lookup when
 * the query's first term is numeric and a plain city-prefix lookup otherwise. When that lookup
 * finds nothing, it falls back to a combined city-state prefix lookup, then turns the hits into
 * CITY suggestions stored under CITY_LOCAL. isSkipSearch disables the command unless the context
 * is an admin search, and also when the first query term is numeric.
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
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class LocalCitySuggestionCommand extends AbstractSuggestionSearchCommand {
    /**
     * Passed as the recall size to each of the admin searcher lookups below.
     */
    private static final int RECALL_SIZE = 5;
    /**
     * Geohash precision used to build the list of cells around the user's position.
     */
    private static final int GEOHASH_LEN = 4;
    
    public LocalCitySuggestionCommand(AddressAdminSearcher adminSearcher) {
        super(adminSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery();
        // Locale.ROOT keeps lower-casing independent of the server's default locale, so the same
        // text is searched and later passed to setSkipCache on every machine.
        query = query.toLowerCase(Locale.ROOT);
        
        try {
                
            List<String> geohashes = GeohashHelper.getAdjacentGeohashes(request.getUserLat(), request.getUserLon(), GEOHASH_LEN);
            List<Suggestion> suggestions = null;
            String firstTerm = getFirstQueryTermNumeric(query);
            
            List addrSuggestions = null;
            
            // If getFirstQueryTermNumeric returns a term that StringUtils.isNumeric accepts, the
            // zip-aware lookup is used; a null return or a term with non-digit characters takes
            // the city-prefix lookup.
            if(firstTerm != null && StringUtils.isNumeric(firstTerm))
            { 
                addrSuggestions = adminSearcher.getCityPrefixZip(firstTerm, query, geohashes, RECALL_SIZE, context.getCountries());
            }else{
                addrSuggestions = adminSearcher.getCitiesByPrefix(query, geohashes, RECALL_SIZE, context.getCountries());
            }
            
            // The fallback runs only when the first lookup returned nothing, and it replaces that
            // result, so hits from the two lookups are never merged.
            if(addrSuggestions.size() == 0){
                addrSuggestions = adminSearcher.getPrefixCityState(query, geohashes, RECALL_SIZE, context.getCountries());
            }
            
            suggestions = retrieveAddressSuggestions(request, addrSuggestions, AddressType.CITY);
            
            // setSkipCache receives the lower-cased query, not the raw request text.
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);
            
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (Exception e) {
            // Any failure, including one from the geohash helper or a searcher call, is rethrown
            // as SearchFlowException, and nothing is stored for CITY_LOCAL.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.CITY_LOCAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper) {
        
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery();
        
        return !context.isAdminSearch() || isFirstQueryTermNumeric(query);
    }
}
