/*
 * Serves suggestion requests through the generic search-flow service, supplying a unified
 * auto-suggestion command factory that is built once from the four searchers.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.onebox.unifiedautosuggest.UnifiedAutoSuggestionCommandFactory;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;

public class SuggestionService
    extends SearchFlowService<SuggestionRequest, SuggestionContext, SuggestionResponse>
{
    /**
     * Package-private and set only by the constructor; the search-flow base class obtains it
     * through getSearchFlowCommandFactory.
     */
    SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse> commandFacotry;

    public SuggestionService(
            POISearcher poiSearcher,
            CategorySearcher categorySearcher,
            AddressAdminSearcher addressAdminSearcher,
            ChainSearcher chainSearcher)
    {
        // The factory receives all four searchers, and each request reuses this one instance.
        commandFacotry = new UnifiedAutoSuggestionCommandFactory(poiSearcher, categorySearcher,addressAdminSearcher, chainSearcher);
    }

    @Override
    public SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse> getSearchFlowCommandFactory()
    {
        return commandFacotry;
    }
}
