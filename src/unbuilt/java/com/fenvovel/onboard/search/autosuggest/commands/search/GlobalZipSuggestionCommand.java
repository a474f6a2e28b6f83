/*
 * Fetches full postal-code suggestions from the knowledge layer's suggestFarawayFullZip search for
 * the query and the context's countries, and converts them to autosuggest suggestions. It then
 * fills in each suggestion's tag query and display label. After that it hands the result count to
 * the inherited cache decision, marks the active command type as GLOBAL and stores the list in the
 * shared context under this command's task type. Whether it runs at all is decided by the
 * inherited policy through isSkipSearch.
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

public class GlobalZipSuggestionCommand extends AbstractSuggestionSearchCommand {

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext>
            contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String query = request.getQuery();

        List<Suggestion> suggestions = new ArrayList<>();
        try {
            double lat = request.getUserLat();
            double lon = request.getUserLon();
            AdminSuggestion as = new AdminSuggestion(query, context.getCountries(),
                    request);
            // The converted results go into a fresh list, so the loop below and the context only
            // ever see this command's own suggestions.
            suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(as.suggestFarawayFullZip()));

            for (Suggestion suggestion : suggestions) {
                suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
                suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
            }
            // The count reaches the cache decision before the list is stored; CollectionUtils.size
            // returns 0 for an empty list.
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);
            context.setActiveCommandType(AutoSuggestCmdType.GLOBAL);
            // Later steps in the flow can read these suggestions back by the
            // KNOWLEDGE_SUGGESTION_FARAWAY_FULL_ZIP task type.
            context.putSuggestionsForTaskType(this.getTaskType(), suggestions);
        } catch (Exception e) {
           // Any failure in the search, conversion, labeling or cache step ends up here before the
           // context is written, so the context keeps no partial zip results.
           throw new  SearchFlowException(e,e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_FARAWAY_FULL_ZIP;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext>
            contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // The policy answers whether to run, so its result is negated to mean "skip".
        return !policy.runGlobalZipSuggestionCommand(context, request);
    }


}
