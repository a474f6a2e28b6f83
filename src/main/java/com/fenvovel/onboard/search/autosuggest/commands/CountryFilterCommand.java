/*
 * Narrows the suggestion list held in the shared context to the countries named in the request's
 * country filter. The filtering is done by CountryFilterUtil, and its result replaces the
 * context's list, so any step that runs afterwards sees only the filtered suggestions.
 */
package com.fenvovel.onboard.search.autosuggest.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.CountryFilterUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

public class CountryFilterCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException
    {

        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // The filtered list is written back into the same context field it was read from, so the
        // unfiltered list is not kept anywhere for later steps.
        context.setSuggestions(CountryFilterUtil.filter(context.getSuggestions(), request.getCountryFilter()));

    }

}
