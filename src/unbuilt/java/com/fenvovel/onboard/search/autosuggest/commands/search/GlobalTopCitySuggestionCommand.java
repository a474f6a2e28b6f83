/*
 * Suggests top cities whose names start with the lowercased query, asking the admin searcher for
 * up to five matches within the context's countries. The matches become TOP_CITY address
 * suggestions. doSearch sets the skip cache from their count and stores the list under
 * TOPCITY_GLOBAL in the shared context. isSkipSearch limits the command to admin searches with a
 * non-numeric first term and at least five characters.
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

import org.apache.commons.collections4.CollectionUtils;

public class GlobalTopCitySuggestionCommand extends AbstractSuggestionSearchCommand {
    /**
     * Maximum number of cities asked of getCitiesByPrefix.
     */
    private static final int RECALL_SIZE = 5;


    /**
     * The admin searcher goes to the superclass, and doSearch later reads it back through the
     * inherited adminSearcher field.
     */
    public GlobalTopCitySuggestionCommand(AddressAdminSearcher adminSearcher) {
        super(adminSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Lowercased before the prefix lookup and before being used as the skip-cache query.
        String query = request.getQuery().toLowerCase();

        try {
            // Matches are limited to the countries already in the context, so an empty country set
            // depends on the searcher's own handling.
            List admins = adminSearcher.getCitiesByPrefix(query, RECALL_SIZE, context.getCountries());
            List<Suggestion> suggestions = retrieveAddressSuggestions(request, admins, AddressType.TOP_CITY);

            // An empty or null suggestion list records a count of 0.
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);

            // put results
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (Exception e) {
            // Any failure is rethrown as SearchFlowException and leaves no TOPCITY_GLOBAL entry in
            // the context.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.TOPCITY_GLOBAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String query = request.getQuery();

        // Skips non-admin searches, queries starting with a numeric term, and queries shorter than
        // five characters; for example "pari" (4) is skipped, "paris" (5) runs in an admin search,
        // and "12 paris" is skipped.
        return !context.isAdminSearch() || isFirstQueryTermNumeric(query) || query.length() < 5;
    }
}
