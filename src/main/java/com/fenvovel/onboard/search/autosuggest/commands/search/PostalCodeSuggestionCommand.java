/*
 * Suggests postal codes for queries whose first term is numeric, and only when the context marks
 * the request as an admin search. doSearch picks one of two admin-searcher lookups depending on
 * the shape of the query. It converts the raw hits into ZIP address suggestions through the
 * inherited retrieveAddressSuggestions. It stores them in the shared SuggestionContext under the
 * POSTALCODE task type.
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

public class PostalCodeSuggestionCommand extends AbstractSuggestionSearchCommand {

    /**
     * Maximum number of hits requested from the admin searcher in either lookup branch.
     */
    private static final int RECALL_SIZE = 5;

    public PostalCodeSuggestionCommand(AddressAdminSearcher adminSearcher) {
        super(adminSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest req = requestWrapper.getRequest();
        SuggestionContext ctx = contextWrapper.getContext();
        String query = req.getQuery();
        List autoSuggestResult = null;

        try {
            // When the first term is not numeric this command stores nothing in the context for
            // the request.
            if (isFirstQueryTermNumeric(query)) { //only search postal code if first term is number
                // A one-token query such as "94085" is sent as-is to getZips; a longer query such
                // as "94085 sunnyvale" sends getZipPrefixCity both the first numeric term and the
                // full query.
                if (queryTokenSize(query) == 1) {
                    autoSuggestResult = adminSearcher.getZips(query, RECALL_SIZE, ctx.getCountries());
                } else {
                    String queryPrefix = getFirstQueryTermNumeric(query);
                    autoSuggestResult = adminSearcher.getZipPrefixCity(queryPrefix, query, RECALL_SIZE,
                            ctx.getCountries());
                }
                List<Suggestion> as = retrieveAddressSuggestions(req, autoSuggestResult, AddressType.ZIP);
                ctx.putSuggestionsForTaskType(getTaskType(), as);
            }

        } catch (Exception e) {
            // Any failure, including a runtime exception from the searcher or the conversion, is
            // rethrown as SearchFlowException carrying the original message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.POSTALCODE;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        // Runs only for admin searches; every other request skips this command.
        return !contextWrapper.getContext().isAdminSearch();
    }

}
