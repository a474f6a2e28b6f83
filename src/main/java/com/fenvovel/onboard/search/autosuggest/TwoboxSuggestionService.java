/*
 * Plugs the two-box autosuggest flow into the search-flow framework by building one
 * TwoboxSuggestionCommandFactory from all four searchers at construction and returning it from the
 * overridden getSearchFlowCommandFactory.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;

/**
 * Autosuggest service
 */
public class TwoboxSuggestionService extends
        SearchFlowService<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    @Override
    public SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse> getSearchFlowCommandFactory() {
        // Returns the instance set in the constructor, the same one for every call.
        return commandFacotry;
    }

    private SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse> commandFacotry;

    public TwoboxSuggestionService(POISearcher poiSearcher, CategorySearcher categorySearcher, AddressAdminSearcher addressAdminSearcher, ChainSearcher chainSearcher) {
        // The factory assembles all of its command pipelines in its own constructor, so the
        // searchers are captured here once and shared by every request this service serves.
        commandFacotry = new TwoboxSuggestionCommandFactory(poiSearcher, categorySearcher, addressAdminSearcher, chainSearcher);
    }
}
