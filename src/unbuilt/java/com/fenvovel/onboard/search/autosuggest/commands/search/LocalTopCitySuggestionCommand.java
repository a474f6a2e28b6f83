/*
 * Suggests top cities for the query by asking the knowledge AdminSuggestion, built for the
 * context's countries, and converting its results into autosuggestions. It then fills in each
 * suggestion's tag query and label. The list, possibly empty, is stored in the context under the
 * popular-city task type, and the active command type is set to local knowledge. Both happen even
 * after a timeout. isSkipSearch defers entirely to the policy's top-city rule.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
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
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * Query for autosuggest which is the most big or popular small city/town/village
 */
public class LocalTopCitySuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery();
        request.getUserLat();
        request.getUserLon();
        // AdminSuggestion receives the raw query as given, which is not lowercased, together with
        // the context's countries and the request.
        AdminSuggestion adminAS = new AdminSuggestion(query, context.getCountries(), request);

        // Starts empty, so a timeout leaves an empty list to decorate and store.
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        boolean isSuccess = true;

        try {
            suggestions = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(adminAS.suggestTopCity());
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // A timeout clears isSuccess so the cache decision below is skipped; the marker is
            // pushed and popped at once only to trace it.
            isSuccess = false;
            STimer.push("LocalTopCitySuggestionCommand query timed out!");
            STimer.pop();
        } catch (Exception e) {
            // Any other exception, runtime ones included, is wrapped with its message.
            throw new SearchFlowException(e, e.getMessage());
        }

        // Tag query and label are derived for each suggestion only after conversion; the label
        // also depends on the request.
        for (Suggestion sugg : suggestions) {
            sugg.setTagQuery(SuggestionQueryHelper.getTagQuery(sugg));
            sugg.setLabel(SuggestionQueryHelper.getLabel(request, sugg));
        }


        if (isSuccess) {
            STimer.push("LocalTopCityState");
            STimer.pop();

            // The cache decision runs only after a completed query, using the suggestion count and
            // the raw query.
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);
        }

        // Stored even when the list is empty or the query timed out, so this task type has an
        // entry whenever doSearch returns normally.
        context.putSuggestionsForTaskType(getTaskType(), suggestions);
        context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_POPULAR_CITY;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The policy's top-city rule alone decides whether the search is skipped.
        return !policy.runLocalTopCity(context, request);
    }
}
