/*
 * Final command: it copies the suggestions gathered in the context into the response through
 * SuggestionResponseHandleUtil.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.commands.SuggestionResponseHandleUtil;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;

public class MultiboxResponseHandlerSuggestionCommand extends AbstractCacheableMultiboxSuggestionCommand {

    public MultiboxResponseHandlerSuggestionCommand() {
    }

    @Override
    protected void doExecute(RequestWrapper<MultiboxSuggestionRequest> request,
        ContextWrapper<MultiboxSuggestionContext> context,
        ResponseWrapper<MultiboxSuggestionResponse> response) throws SearchFlowException {
        // Reads whatever suggestion commands stored in the context, such as the list set by the
        // door command's setSuggestions, and writes it to the response with the last flag off.
        SuggestionResponseHandleUtil.extractSuggestionsFromContextToResponse(context.getContext(), request.getRequest(),
            response.getResponse(),
            false);
    }

}
