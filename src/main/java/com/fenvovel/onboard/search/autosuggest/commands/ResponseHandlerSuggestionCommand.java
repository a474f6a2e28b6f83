/*
 * Final step of the suggestion flow that copies the suggestions from the shared context into the
 * response. All of the work is delegated to SuggestionResponseHandleUtil, so this class only adds
 * the behaviour inherited from AbstractCacheableCommand. Any change to how suggestions are
 * trimmed, labelled or given display strings belongs in the util, not here.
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

    /**
     * @see com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand#doExecute(com.fenvovel.onboard.commons.searchprocess.RequestWrapper,
     *      com.fenvovel.onboard.commons.searchprocess.ContextWrapper, com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
                    throws SearchFlowException
    {
        // The three wrappers are passed through unchanged; the util reads the request limit and
        // the context suggestions, then writes to the response held in the wrapper.
        SuggestionResponseHandleUtil.extractSuggestionFromContextToResponse(requestWrapper, contextWrapper,
                responseWrapper);
    }

}
