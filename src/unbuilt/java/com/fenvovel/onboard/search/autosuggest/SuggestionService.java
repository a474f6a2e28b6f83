/*
 * Selects the autosuggest command factory once, at construction:
 * UnifiedAutoSuggestionCommandFactory when Config reports unified mode, otherwise
 * DefaultSuggestionCommandFactory built from the four searchers, which the unified factory does
 * not receive.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.onebox.unifiedautosuggest.Config;
import com.fenvovel.onboard.onebox.unifiedautosuggest.UnifiedAutoSuggestionCommandFactory;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;

public class SuggestionService extends
        SearchFlowService<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    /**
     * Package-private; set exactly once by the constructor's if/else, so never null afterwards.
     */
    SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse> commandFacotry;

    public SuggestionService(POISearcher poiSearcher,CategorySearcher categorySearcher, AddressAdminSearcher addressAdminSearcher, ChainSearcher chainSearcher){
        // The mode is read once, so changing the Config afterwards leaves an existing service on
        // the factory it already chose.
        if (Config.getInstance().isUnified())
            commandFacotry = new UnifiedAutoSuggestionCommandFactory();
        else
            commandFacotry = new DefaultSuggestionCommandFactory(poiSearcher, categorySearcher, addressAdminSearcher, chainSearcher);
    }
    @Override
    public SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse> getSearchFlowCommandFactory() {
        // Returns the factory chosen in the constructor for every request.
        return commandFacotry;
    }
}
