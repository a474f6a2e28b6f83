/*
 * Suggests top cities for the autosuggest flow through an AdminSuggestion built from the context's
 * query expansion set, the context's countries and the request. The results are converted to
 * autosuggest suggestions, each gets its tag query and label, and the list is stored under
 * KNOWLEDGE_SUGGESTION_POPULAR_CITY with LOCAL_KNOWLEDGE as the active command type. A Lucene
 * time-limit exception leaves the list empty and skips the skip-cache step. Any other exception is
 * rethrown as SearchFlowException.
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

public class LocalTopCitySuggestionCommand
    extends AbstractLocationSpecificSuggestionSearchCommand
{
    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery();
        double userLat = request.getUserLat();
        double userLon = request.getUserLon();
        AdminSuggestion adminSuggestion = new AdminSuggestion(context.getQueryExpansionSetForAddressSearch(),
            context.getCountries(), request);
        List<Suggestion> suggestions = new ArrayList<>();
        // Cleared only on timeout, so a partial or empty result from a timed-out search never
        // drives the skip-cache decision.
        boolean needCache = true;
        try
        {
            // The whole list is replaced here. On timeout it stays the empty list created above.
            suggestions = KnowledgeSuggestionToAutoSuggestion
                .toAutoSuggestion(adminSuggestion.suggestTopCity());
        }
        catch (TimeLimitingCollector.TimeExceededException timeOut)
        {
            // The push and pop with this message record the timeout in the trace without timing
            // any work.
            STimer.push("LocalTopCitySuggestionCommand query timed out!");
            needCache = false;
            STimer.pop();
        }
        catch (Exception e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }
        // Tag query and label are filled from the request for every suggestion. After a timeout
        // the list is empty and this loop does nothing.
        for (Suggestion suggestion : suggestions)
        {
            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
        }
        if(needCache)
        {
            // An empty push and pop pair marks a trace point before the skip-cache step.
            STimer.push("LocalTopCityState");
            STimer.pop();
            // setSkipCache gets the suggestion count, which can be zero when the search returned
            // nothing.
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);
		}
        // Stored and marked active even after a timeout, so later steps see LOCAL_KNOWLEDGE with
        // an empty city list.
        context.putSuggestionsForTaskType(getTaskType(), suggestions);

        context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
    }

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.KNOWLEDGE_SUGGESTION_POPULAR_CITY;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Runs only when the policy allows top city suggestions for this context and request.
        return !policy.runLocalTopCity(context, request);
    }

}
