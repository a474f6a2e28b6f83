/*
 * Produces suggestions for faraway cities through the AdminSuggestion knowledge API instead of a
 * searcher, which is why the constructor hands nothing to the base class. doSearch builds an
 * AdminSuggestion from the address query-expansion set, the context's countries and the request.
 * It converts the faraway-city results into auto-suggestions and gives each a tag query and a
 * request-dependent label. It then reports the count to setSkipCache and stores the list under
 * KNOWLEDGE_SUGGESTION_FARAWAY_CITY, with GLOBAL as the active command type.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.KnowledgeSuggestionToAutoSuggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.query.knowledge.api.autosuggest.AdminSuggestion;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This command searches faraway city type suggestion
 * across the globe.
 */

public class GlobalCitySuggestionCommand extends AbstractSuggestionSearchCommand {

    /**
     * No searcher is needed, since results come from AdminSuggestion.
     */
    public GlobalCitySuggestionCommand() {
        super();
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The lowercased text is used only for setSkipCache. The lookup itself works from the
        // query-expansion set and the request.
        String searchText = request.getQuery().toLowerCase(Locale.ROOT);
        double latitude = request.getUserLat();
        double longitude = request.getUserLon();
        List<Suggestion> addressSuggestion = new ArrayList<>();
        // Built before the try block, so a failure while constructing it reaches the caller
        // without being wrapped in SearchFlowException.
        AdminSuggestion adminSuggestion = new AdminSuggestion(context.getQueryExpansionSetForAddressSearch(),
                context.getCountries(), request);
        try {
            addressSuggestion.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(adminSuggestion.suggestFarawayCity()));

            // Each suggestion is completed in place. The tag query comes from the suggestion
            // alone, while the label also depends on the request.
            for(Suggestion suggestion : addressSuggestion) {
                suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
                suggestion.setLabel(SuggestionQueryHelper.getLabel(request,suggestion));
            }
            // The count covers all converted suggestions, because no name-match filter runs in
            // this command.
            setSkipCache(CollectionUtils.size(addressSuggestion), searchText, request, context);
            context.putSuggestionsForTaskType(getTaskType(), addressSuggestion);
            context.setActiveCommandType(AutoSuggestCmdType.GLOBAL);
        } catch (Exception e) {
            // Any failure in the lookup, conversion or labelling is rethrown as
            // SearchFlowException with the original cause.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {

        return TaskType.KNOWLEDGE_SUGGESTION_FARAWAY_CITY;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Skips when runGlobalCitySuggestionCommand returns false.
        return !policy.runGlobalCitySuggestionCommand(context, request);
    }
}
