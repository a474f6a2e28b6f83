/*
 * Fills the suggestion response at the end of the flow by passing its three wrappers to the
 * utility's four-argument method with updateMeta set to false. Meta info is therefore appended to
 * the response rather than updated. When the context has no suggestions, the response is left as
 * it was.
 */
package com.fenvovel.onboard.search.autosuggest.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.onebox.unifiedautosuggest.AbstractCacheableCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

public class ResponseHandlerSuggestionCommand extends AbstractCacheableCommand
{
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException
    {
        SuggestionResponseHandleUtil.extractSuggestionFromContextToResponse(requestWrapper, contextWrapper,
                responseWrapper, false);
    }
}
