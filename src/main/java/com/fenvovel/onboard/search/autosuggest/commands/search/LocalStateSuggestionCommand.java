/*
 * Produces local state suggestions for the autosuggest flow. isSkipSearch asks the policy whether
 * to run at all. doSearch then builds an AdminSuggestion from the context's address query
 * expansion set, its countries and the request, and converts its local state results into
 * Suggestion objects. It fills each suggestion's tag query and label and stores the list in the
 * shared SuggestionContext. The skip-cache update runs only when the knowledge lookup finished
 * without timing out.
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
 * Suggests states through the knowledge AdminSuggestion, stores them under TaskType.LOCAL_STATE
 * and marks LOCAL_KNOWLEDGE as the active command type.
 */
public class LocalStateSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand
{
    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> reqWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException
    {
        SuggestionRequest request = reqWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String originalQuery = request.getQuery();

        double lat = request.getUserLat();
        double lon = request.getUserLon();
        // The request is passed whole, so suggestLocalState works from the request's own fields
        // alongside the context's expansion set and countries.
        AdminSuggestion adminSuggestion =
            new AdminSuggestion(context.getQueryExpansionSetForAddressSearch(), context.getCountries(), request);
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        // Starts true and is cleared only in the timeout branch, so a timed-out lookup never calls
        // setSkipCache with its empty count.
        boolean updateSkipCache = true;
        // A timeout is swallowed and only traced. The command still stores its list, then empty,
        // and sets the active type. Any other failure aborts the flow as a SearchFlowException.
        try
        {
            suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(adminSuggestion.suggestLocalState()));
        }
        catch (TimeLimitingCollector.TimeExceededException ex)
        {
            updateSkipCache = false;
            // The push is popped at once, which keeps the timer stack balanced while leaving a
            // marker for the timeout.
            STimer.push("LocalState  timed out!");
            STimer.pop();
        }
        catch (Exception ex)
        {
            // The original exception is kept as the cause, and its message is reused.
            throw new SearchFlowException(ex, ex.getMessage());
        }
        
        // Tag query and label are filled in after conversion, so every stored suggestion carries
        // both.
        for (Suggestion suggestion : suggestions)
        {
            // The label is derived from both the request and the suggestion, while the tag query
            // needs only the suggestion.
            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
        }

        if (updateSkipCache)
        {
            // The count passed here is the final list size, so zero matches from a completed
            // lookup gives setSkipCache a count of 0.
            setSkipCache(CollectionUtils.size(suggestions), originalQuery, request, context);
        }
        // The list is stored under LOCAL_STATE whatever its size, so readers find an entry for
        // this task type even with no matches.
        context.putSuggestionsForTaskType(this.getTaskType(), suggestions);
        context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
    }


    @Override
    protected TaskType getTaskType()
    {
        // This is the key that doSearch uses when storing its suggestions in the context.
        return TaskType.LOCAL_STATE;
    }


    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> reqWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest request = reqWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Runs only when the policy allows local state suggestions.
        return !policy.runLocalStateSuggestionCommand(context, request);
    }
}
