/*
 * Serves multibox suggestions from the shared suggestion cache. When the request is a key in the
 * cache, the cached list becomes the context's suggestions and the context is marked as a cache
 * hit. The suggestions are then moved into the response through SuggestionResponseHandleUtil. On a
 * miss, the context and the response are left unchanged.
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

import java.util.List;

public class MultiboxSuggestionCacheSearchCommand extends AbstractCacheableMultiboxSuggestionCommand
{
    @Override
    protected void doExecute(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                             ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                             ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws SearchFlowException
    {
        if (suggestionCache.containsKey(requestWrapper.getRequest()))
        {
            // The cached value is stored without a type, so it is cast to a raw List before it
            // goes into the context.
            List suggestions = (List) suggestionCache.get(requestWrapper.getRequest());
            contextWrapper.getContext().setSuggestions(suggestions);
            // The hit flag records that these suggestions came from the cache, not from a fresh
            // search.
            contextWrapper.getContext().setHitCache(true);

            SuggestionResponseHandleUtil.extractMultiboxSuggestionFromContextToResponse(requestWrapper, contextWrapper,
                    responseWrapper, true);
        }
    }

    /**
     * Never skipped, so the cache lookup runs for every request that reaches this command.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        return false;
    }
}
