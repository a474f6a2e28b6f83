/*
 * Looks the request up in the shared cache. On a hit it loads the cached list into the context,
 * marks the context as a cache hit and hands request, context and response to
 * SuggestionResponseHandleUtil to fill the response.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.commands.SuggestionResponseHandleUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

import java.util.List;

public class CacheSearchCommand extends AbstractCacheableCommand {
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        // A miss leaves the context untouched and the flag unset, so isSkipped stays false for the
        // cache commands.
        List<Suggestion> suggestions = suggestionCache.get(requestWrapper.getRequest());

        if (suggestions != null) {
            contextWrapper.getContext().setSuggestions(suggestions);
            // Setting this flag makes isSkipped return true for DedupCommand, CacheSaveCommand and
            // this command on the same context.
            contextWrapper.getContext().setHitCache(true);

            SuggestionResponseHandleUtil.extractSuggestionFromContextToResponse(requestWrapper, contextWrapper,
                                                                                responseWrapper);
        }
    }

}
