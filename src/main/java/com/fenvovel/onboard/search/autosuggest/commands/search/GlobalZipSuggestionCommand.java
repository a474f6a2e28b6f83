/*
 * Builds "faraway full zip" suggestions from an AdminSuggestion that is fed the context's address
 * query expansion set, its countries and the request. The knowledge-layer results are converted to
 * autosuggest Suggestions, and each one gets a tag query and a display label. The list is stored
 * in the shared context under KNOWLEDGE_SUGGESTION_FARAWAY_FULL_ZIP and the active command type is
 * set to GLOBAL. isSkipSearch skips the command whenever the policy's
 * runGlobalZipSuggestionCommand check returns false.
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

public class GlobalZipSuggestionCommand extends AbstractSuggestionSearchCommand
{
    public GlobalZipSuggestionCommand()
    {
    }

    @Override
    protected void doSearch(
        RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery();

        // A fresh list is built on every call, so the context entry for this task type is
        // replaced, not appended to.
        List<Suggestion> suggestions = new ArrayList<Suggestion>();

        try
        {
            double lat = request.getUserLat();
            double lon = request.getUserLon();

            // Relies on the context already holding an address query expansion set and a country
            // list from earlier steps.
            AdminSuggestion adminSuggestion = new AdminSuggestion(
                context.getQueryExpansionSetForAddressSearch(),
                context.getCountries(), request);

            List<Suggestion> farawayFullZipSuggestions =
                KnowledgeSuggestionToAutoSuggestion
                .toAutoSuggestion(adminSuggestion.suggestFarawayFullZip());

            suggestions.addAll(farawayFullZipSuggestions);

            // The tag query and label are derived per item from the converted suggestion, and the
            // label also depends on the request.
            for (Suggestion item : suggestions)
            {
                item.setTagQuery(SuggestionQueryHelper.getTagQuery(item));
                item.setLabel(SuggestionQueryHelper.getLabel(request, item));
            }

            // Runs whenever no exception occurred, so an empty result still marks the command type
            // as GLOBAL and stores an empty list.
            context.setActiveCommandType(AutoSuggestCmdType.GLOBAL);
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        }
        catch (Exception e)
        {
            // Any exception from suggestion building, conversion or labelling becomes a
            // SearchFlowException with the cause's message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType()
    {
        return TaskType.KNOWLEDGE_SUGGESTION_FARAWAY_FULL_ZIP;
    }
    
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Returning true skips the command, so it runs only when the policy allows global zip
        // suggestions for this context and request.
        return !policy.runGlobalZipSuggestionCommand(context, request);
    }
}
