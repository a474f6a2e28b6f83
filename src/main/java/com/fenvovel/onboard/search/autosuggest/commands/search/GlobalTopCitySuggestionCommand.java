/*
 * Suggests top cities whose names start with the lowercased query, limited to the countries held
 * in the context. doSearch asks the admin searcher for at most five prefix matches and converts
 * them into TOP_CITY suggestions. It passes their count to setSkipCache and stores them under
 * TOPCITY_GLOBAL, leaving the active command type as it was. isSkipSearch consults no policy. It
 * reads the context's admin-search flag, the numeric check on the first term and the query length.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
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

/**
 * This command searches top city type suggestions across the
 * globe.
 *
 */

public class GlobalTopCitySuggestionCommand extends AbstractSuggestionSearchCommand {

    /**
     * Upper bound on the prefix matches requested from the admin searcher.
     */
    private static final int RECALL_SIZE = 5;

    public GlobalTopCitySuggestionCommand(AddressAdminSearcher adminSearcher) {
        super(adminSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Locale.ROOT lowercasing keeps prefix matching independent of the default locale, and
        // setSkipCache receives this lowercased form too.
        String searchText = request.getQuery().toLowerCase(Locale.ROOT);
        List<Suggestion> cityMatches;
        
        try {
            // Matches are typed TOP_CITY, which keeps them apart from the CITY type used for exact
            // city/state results.
            cityMatches  = retrieveAddressSuggestions(request,
                    adminSearcher.getCitiesByPrefix(searchText, RECALL_SIZE,context.getCountries()), AddressType.TOP_CITY);
            setSkipCache(CollectionUtils.size(cityMatches),
                    searchText, request, context);
            context.putSuggestionsForTaskType(getTaskType(), cityMatches);

        } catch (Exception e) {
            // Any failure from the searcher, the conversion or setSkipCache is rethrown as
            // SearchFlowException with the original cause.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {

        return TaskType.TOPCITY_GLOBAL;
    }

    /**
     * Command is only executed under admin scope when the query's first term is not numeric
     * and the whole query has at least 5 chars.
     */
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String searchText = request.getQuery();

        // The length test uses the query as typed, and the checks stop at the first one that is
        // true. For example, in an admin search "Pari" has 4 characters and is skipped, while
        // "Paris" has 5 and runs unless its first term is judged numeric.
        return !context.isAdminSearch() || isFirstQueryTermNumeric(searchText)
                || searchText.length() < 5;
    }
}
