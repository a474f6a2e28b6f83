/*
 * Variant of the recent-searches command that reports itself skipped whenever the suggestion
 * context's hit-cache flag is set. The search itself, the result filtering and the ranking are
 * inherited unchanged from RecentSearchesSuggestionCommand.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;

public class UnifiedRecentSearchesSuggestionCommand extends RecentSearchesSuggestionCommand{

    public UnifiedRecentSearchesSuggestionCommand(AddressAdminSearcher adminSearcher) {
        super(adminSearcher);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<SuggestionRequest> requestWrapper,
                                ContextWrapper<SuggestionContext> contextWrapper,
                                ResponseWrapper<SuggestionResponse> responseWrapper) {
        // Only isSkipped is overridden here; the parent's policy-based isSkipSearch is inherited
        // as is.
        return isHitCache(contextWrapper);
    }

    private boolean isHitCache(ContextWrapper<SuggestionContext> contextWrapper) {
        SuggestionContext ctx = contextWrapper.getContext();
        return ctx.isHitCache();
    }
}
