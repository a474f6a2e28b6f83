/*
 * Final multibox step, which turns the suggestions collected on the context into the response. It
 * copies them, runs SuggestionQueryHelper.emptyLabelProcessing, cuts the list to the request's
 * limit, sets display strings on the entries that are kept, puts the list on the response and
 * appends meta information. The multibox wrappers are read through the wider SuggestionContext,
 * SuggestionRequest and SuggestionResponse types.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;

public class MultiboxResponseHandlerSuggestionCommand
        extends SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>
{

    @Override
    protected void doExecute(
            RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
            ContextWrapper<MultiboxSuggestionContext> contextWrapper,
            ResponseWrapper<MultiboxSuggestionResponse> responseWrapper )
            throws SearchFlowException
    {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionResponse response = responseWrapper.getResponse();

        List suggestions = new ArrayList<>();

        // A null or empty context list leaves suggestions empty, and an empty response list is
        // still produced.
        if(context.getSuggestions() != null && !context.getSuggestions().isEmpty()){
            suggestions.addAll(context.getSuggestions());
        }


        List suggestionList = SuggestionQueryHelper.emptyLabelProcessing(suggestions);
        // Truncates to the limit: with a limit of 10 and 3 suggestions, subList(0, 3) keeps all of
        // them; with a limit of 2, only the first two remain. A negative limit makes subList
        // throw.
        suggestionList = suggestionList.subList(0, Math.min(request.getLimit(), suggestionList.size()));
        // Runs after truncation, so only the suggestions that are returned get display strings.
        SuggestionQueryHelper.setDisplayString(suggestionList, request);

        response.setSuggestion(suggestionList);
        // Called after the suggestion list is set on the response.
        SuggestionQueryHelper.appendMetaInfo(request, response);
    }


}
