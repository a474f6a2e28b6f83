/*
 * Looks up exact city or state matches for the lowercased query, restricted to the countries held
 * in the context. The admin searcher returns at most five matches, which
 * retrieveAddressSuggestions turns into suggestions of AddressType.CITY. The list is stored under
 * CITYSTATE_GLOBAL and sets the active command type to GLOBAL. Unlike most commands here, it does
 * not call setSkipCache. It is gated by the same policy method as GlobalCitySuggestionCommand.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;

import java.util.List;
import java.util.Locale;

/**
 * This command searches exact city/state suggestions.
 */

public class GlobalCityStateSuggestionCommand extends AbstractSuggestionSearchCommand {
    private static final int RECALL_SIZE = 5;
    public GlobalCityStateSuggestionCommand(AddressAdminSearcher adminSearcher) {
        super(adminSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String searchText = request.getQuery().toLowerCase(Locale.ROOT);
        List<Suggestion> addressSuggestion;
        try {
             // Both city and state matches are converted with AddressType.CITY. The result
             // replaces, rather than adds to, any list, so a failure leaves nothing stored.
             addressSuggestion = retrieveAddressSuggestions(request,
                    adminSearcher.getExactCityState(searchText,RECALL_SIZE,context.getCountries()), AddressType.CITY);
            context.putSuggestionsForTaskType(getTaskType(), addressSuggestion);
            context.setActiveCommandType(AutoSuggestCmdType.GLOBAL);
        } catch (Exception e) {
            // Any failure from the searcher or the conversion is rethrown as SearchFlowException
            // with the original cause.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {

        return TaskType.CITYSTATE_GLOBAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // runGlobalCitySuggestionCommand is the same check GlobalCitySuggestionCommand uses, so
        // one policy answer for a given context and request enables or disables both commands.
        return !policy.runGlobalCitySuggestionCommand(context, request);
    }
}
