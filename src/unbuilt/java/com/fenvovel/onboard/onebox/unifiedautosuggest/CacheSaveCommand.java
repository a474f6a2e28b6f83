/*
 * Stores the context's current suggestion list in the shared cache under the request object, so a
 * later equal request can be served by CacheSearchCommand. On a cache hit the base's isSkipped
 * reports true, so results just read from the cache are not stored again.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

import java.util.List;

public class CacheSaveCommand extends AbstractCacheableCommand {
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        List<Suggestion> suggestions = contextWrapper.getContext().getSuggestions();

        // A null list is not cached, but an empty one is, so a later equal request gets an empty
        // result.
        if (suggestions != null) {
            suggestionCache.put(requestWrapper.getRequest(), suggestions);
        }
    }

}
