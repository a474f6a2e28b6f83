/*
 * Looks up the request's suggestions in the shared cache and, on a hit, answers the request from
 * them.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.commands.SuggestionResponseHandleUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionKey;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

import java.util.List;

public class CacheSearchCommand extends AbstractCacheableCommand {
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionKey key = new SuggestionKey(request);
        // A miss returns null and leaves both the context and the response untouched.
        List<Suggestion> list = suggestionCache.get(key.getKey());

        // On a hit the list goes into the context and the hit flag is set before the response is
        // filled. From then on isSkipped returns true for both cache commands, so CacheSaveCommand
        // does not store the list again.
        if (list != null) {
            contextWrapper.getContext().setSuggestions(list);
            contextWrapper.getContext().setHitCache(true);
            SuggestionResponseHandleUtil.extractSuggestionFromContextToResponse(requestWrapper, contextWrapper, responseWrapper, true);
        }
    }
}
