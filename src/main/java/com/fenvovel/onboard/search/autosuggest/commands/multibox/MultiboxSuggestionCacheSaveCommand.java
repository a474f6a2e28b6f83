/*
 * Saves the suggestions held in the context into the shared suggestion cache, keyed by the
 * request. Saving happens only when the static enableCache switch is on and the list is non-empty.
 * Empty results are therefore never cached, and a later cache lookup for that request misses.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class MultiboxSuggestionCacheSaveCommand extends AbstractCacheableMultiboxSuggestionCommand
{
    /**
     * This is a static flag shared by every instance, and it is off by default. Setting it to true
     * turns saving on for the whole process.
     */
    public static boolean enableCache = false;

    @Override
    protected void doExecute(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                             ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                             ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws SearchFlowException
    {
        List suggestions = contextWrapper.getContext().getSuggestions();
        if (enableCache && CollectionUtils.isNotEmpty(suggestions))
        {
            suggestionCache.put(requestWrapper.getRequest(), suggestions);
        }
    }
}
