/*
 * Suggests places by brand for the prefix the user typed. It prefix-searches brands for the query
 * left after token removal, bounded by the context's admin area and languages. It then turns the
 * brand ids into place suggestions and stores them in the context under this command's task type.
 * The policy decides whether the command runs, and any failure is rethrown as a
 * SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdminBrandSuggestionCommand
    extends AbstractLocationSpecificSuggestionSearchCommand
{
    /**
     * Upper bound handed to the brand prefix search.
     */
    private static final int RECALL_SIZE = 5;

    public AdminBrandSuggestionCommand(POISearcher poiSearcher)
    {
        super(poiSearcher);
    }

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.ADMIN_BRAND;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        // A set, so a brand id returned twice yields only one entry before place retrieval.
        Set<Long> brands = new HashSet<Long>();
        try
        {
            String queryAfterRemovingTokens = context.getQueryAfterRemovingTokens();
            // Each STimer push is paired with the pop after the timed call, so the trace names the
            // step that took the time.
            STimer.push("AdminBrandSuggestionCommand: Search brand");
            // The single query string is wrapped as a one-element list because the searcher takes
            // a list of prefixes.
            brands.addAll(poiSearcher.suggestBrandByPrefix(Arrays.asList(queryAfterRemovingTokens), null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE));
            STimer.pop();

            STimer.push("AdminBrandSuggestionCommand: Retrieve the results");
            suggestions.addAll(retrievePlacesSuggestions(request, brands));
            STimer.pop();
            // Stored even when empty, so the task type always has an entry after a successful
            // search.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);

        }
        catch (Exception e)
        {
            // Every checked or runtime failure is wrapped with its own message, so callers see
            // only SearchFlowException.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // The policy answers whether to run, so its result is negated into a skip flag.
        return !policy.runAdminBrandSuggestionCommand(context, request);
    }
}
