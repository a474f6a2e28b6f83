/*
 * Gives the cache commands one map shared by all subclasses and a common skip rule read from the
 * per-request context. As a result, the hit flag that CacheSearchCommand sets also decides
 * isSkipped for CacheSaveCommand and DedupCommand.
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

/**
 * Base for commands sharing a suggestion cache keyed by request; skipped once the cache was hit.
 */
public abstract class AbstractCacheableCommand
        extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    /**
     * Because the map is static, every instance of every subclass reads and writes the same one.
     * With the default weight of one per entry it holds at most ten requests and evicts the least
     * recently used, matching keys by SuggestionRequest equality.
     */
    protected static ConcurrentLinkedHashMap<SuggestionRequest, List<Suggestion>> suggestionCache = new ConcurrentLinkedHashMap.Builder<SuggestionRequest, List<Suggestion>>()
            .maximumWeightedCapacity(10).build();

    @Override
    protected boolean isSkipped(RequestWrapper<SuggestionRequest> requestWrapper,
                                ContextWrapper<SuggestionContext> contextWrapper,
                                ResponseWrapper<SuggestionResponse> responseWrapper) {
        return isHitCache(contextWrapper);
    }

    private boolean isHitCache(ContextWrapper<SuggestionContext> contextWrapper) {
        return contextWrapper.getContext().isHitCache();
    }

}
