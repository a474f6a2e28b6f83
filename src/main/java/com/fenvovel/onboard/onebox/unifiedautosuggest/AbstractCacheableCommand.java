/*
 * Base for the suggestion commands that share one in-memory cache of suggestion lists, keyed by
 * SuggestionKey strings. CacheSearchCommand reads it and marks the context as a hit, and
 * CacheSaveCommand writes to it. Both report themselves as skipped whenever the context already
 * has the hit flag set.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

import java.util.List;

public abstract class AbstractCacheableCommand
    extends
    SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {
    /**
     * Static, so every subclass and instance shares the same map. A capacity of 5, with the
     * default weight of one per entry, holds at most five lists; adding a sixth key drops the
     * least recently used one.
     */
    protected static final ConcurrentLinkedHashMap<String, List<Suggestion>> suggestionCache = new ConcurrentLinkedHashMap.Builder<String, List<Suggestion>>()
        .maximumWeightedCapacity(5).build();

    @Override
    protected boolean isSkipped(
        RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper) {
        return isHitCache(contextWrapper);
    }

    private boolean isHitCache(ContextWrapper<SuggestionContext> contextWrapper) {
        return contextWrapper.getContext().isHitCache();
    }
}
