/*
 * Suggests cities far from the user through the knowledge API. An AdminSuggestion is built from
 * the lowercased query, the context countries and the request, and its faraway-city results are
 * converted to autosuggest suggestions. Each suggestion then gets a tag query and a label from
 * SuggestionQueryHelper. The result count drives setSkipCache, and the list is stored under
 * KNOWLEDGE_SUGGESTION_FARAWAY_CITY with the active command type GLOBAL.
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

import org.apache.commons.collections4.CollectionUtils;

public class GlobalCitySuggestionCommand extends AbstractSuggestionSearchCommand {

    /**
     * No searcher is passed to the parent, because results come from AdminSuggestion instead.
     */
    public GlobalCitySuggestionCommand(){

    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery().toLowerCase();
        double lat = request.getUserLat();
        double lon = request.getUserLon();

        List<Suggestion> results = new ArrayList<Suggestion>();
        // AdminSuggestion is constructed before the try block, so anything its constructor throws
        // reaches the caller unwrapped, not as SearchFlowException.
        AdminSuggestion adminSuggestion = new AdminSuggestion(query, context.getCountries(), request);
        try {
            // The converted list is copied into results, so the loop below updates the suggestions
            // held by this command.
            results.addAll(KnowledgeSuggestionToAutoSuggestion
                    .toAutoSuggestion(adminSuggestion.suggestFarawayCity()));

            for (Suggestion suggestion : results) {
                suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
                suggestion.setLabel(SuggestionQueryHelper.getLabel(request,suggestion));
            }
            // The count is taken after labelling but before storing. An empty result passes zero.
            setSkipCache(CollectionUtils.size(results), query, request, context);

            context.putSuggestionsForTaskType(getTaskType(), results);
            context.setActiveCommandType(AutoSuggestCmdType.GLOBAL);
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_FARAWAY_CITY;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> respWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Skipping follows the policy's global city rule, the same rule that
        // GlobalCityStateSuggestionCommand consults.
        return !policy.runGlobalCitySuggestionCommand(context, request);
    }
}
