/*
 * Exposes the unified autosuggest flow to the search-flow framework by handing over one command
 * factory. The factory is created with each service instance and the same object is returned on
 * every call, so its command lists are built once per service.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

public class UnifiedAutoSuggestionService extends
        SearchFlowService<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    UnifiedAutoSuggestionCommandFactory commandFactory = new UnifiedAutoSuggestionCommandFactory();
    
    @Override
    public SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse> getSearchFlowCommandFactory() {
        return commandFactory;
    }

}
