/*
 * Stores the suggestions found for a request in the shared cache, so that CacheSearchCommand can
 * serve an equal request later. It reports itself as skipped once the context is a cache hit, so
 * lists just taken from the cache are not written back.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionKey;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

import java.util.List;

public class CacheSaveCommand extends AbstractCacheableCommand {

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException {
        List<Suggestion> suggestions = contextWrapper.getContext().getSuggestions();
        SuggestionRequest request = requestWrapper.getRequest();
        // Built from the request the same way as in CacheSearchCommand, so a save and a later
        // lookup for an equal request meet on one key.
        SuggestionKey key = new SuggestionKey(request);
        // Null is not stored, but an empty list is, so an empty result is served from the cache
        // too.
        if (suggestions != null) {
            suggestionCache.put(key.getKey(), suggestions);
        }
    }
}
