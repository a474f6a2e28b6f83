/*
 * Builds the final response from the context's suggestions. The suggestions are copied into a new
 * list, then passed through empty-label processing, cut down to the request limit, and given
 * display strings. The result is stored on the response held in the wrapper, and meta information
 * is appended. The response must already have been set on the wrapper by an earlier step, because
 * it is read here rather than created.
 */
package com.fenvovel.onboard.search.autosuggest.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;

public class SuggestionResponseHandleUtil
{

    public static void extractSuggestionFromContextToResponse(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionResponse response = responseWrapper.getResponse();
        
        // A new list is used so that the processing below works on a copy, and a null or empty
        // context list simply gives an empty one.
        List<Suggestion> suggestions = new ArrayList<>();

        if (context.getSuggestions() != null && !context.getSuggestions().isEmpty())
        {
            suggestions.addAll(context.getSuggestions());
        }

        List<Suggestion> finalResults = SuggestionQueryHelper.emptyLabelProcessing(suggestions);
        // Example: with a limit of 5 and 8 results, the first 5 are kept; with a limit of 10 and 3
        // results, all 3 are kept. The list is cut before setDisplayString runs, so display
        // strings are only set on the suggestions that are returned.
        finalResults = finalResults.subList(0, Math.min(request.getLimit(), finalResults.size()));
        SuggestionQueryHelper.setDisplayString(finalResults, request);
        response.setSuggestion(finalResults);
        // Meta information is appended after the suggestions have been set on the response.
        SuggestionQueryHelper.appendMetaInfo(request, response);
    }

    
}
