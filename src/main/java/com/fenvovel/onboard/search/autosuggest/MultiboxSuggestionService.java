/*
 * Plugs the multibox autosuggest flow into the search-flow framework: the constructor builds a
 * MultiboxSuggestionCommandFactory from the POI searcher alone, and the overridden
 * getSearchFlowCommandFactory hands that one factory back for every request.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;

/**
 * MultiboxSuggestionService for onboard multibox
 */
public class MultiboxSuggestionService extends
        SearchFlowService<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse> {

    /**
     * Package-private and assigned only in the constructor, so after construction it always holds
     * the multibox factory.
     */
    SearchFlowCommandFactory<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse> commandFactory;

    public MultiboxSuggestionService(POISearcher poiSearcher, CategorySearcher categorySearcher, AddressAdminSearcher addressAdminSearcher, ChainSearcher chainSearcher){
        commandFactory = new MultiboxSuggestionCommandFactory(poiSearcher);
    }

    /**
     * Make command factory public
     */
    @Override
    public SearchFlowCommandFactory<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse> getSearchFlowCommandFactory() {
        // Returns the same factory instance on every call; it is never null once the constructor
        // has run.
        return commandFactory;
    }
}
