/*
 * Suggests cities by exact city or state lookup across the context countries. doSearch sends the
 * lowercased query to the admin searcher with a recall size of 5. It turns the returned name-to-id
 * map into CITY address suggestions and stores them under CITYSTATE_GLOBAL, with the active
 * command type set to GLOBAL. Unlike the other global commands, it makes no setSkipCache call.
 * isSkipSearch uses the same policy rule as the global city command.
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
import java.util.Map;

public class GlobalCityStateSuggestionCommand extends AbstractSuggestionSearchCommand {

    /**
     * Maximum number of cities or states requested from the admin searcher.
     */
    private static final int RECALL_SIZE = 5;

    public GlobalCityStateSuggestionCommand(AddressAdminSearcher adminSearcher) {
        super(adminSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The lowercased query is passed to the exact lookup.
        String query = request.getQuery().toLowerCase();
        try {

            // The lookup is restricted to the countries already set on the context.
            Map<String, Long> cityMap = adminSearcher.getExactCityState(query, RECALL_SIZE, context.getCountries());
            List<Suggestion> suggestions = retrieveAddressSuggestions(request, cityMap, AddressType.CITY);

            context.putSuggestionsForTaskType(getTaskType(), suggestions);

            // The active command type is set only after the suggestions are stored, and only if
            // nothing threw.
            context.setActiveCommandType(AutoSuggestCmdType.GLOBAL);
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.CITYSTATE_GLOBAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> respWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // This shares runGlobalCitySuggestionCommand with GlobalCitySuggestionCommand, so both
        // commands are enabled or skipped together.
        return !policy.runGlobalCitySuggestionCommand(context, request);
    }
}
