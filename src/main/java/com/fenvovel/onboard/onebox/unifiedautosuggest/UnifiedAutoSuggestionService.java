/*
 * Runs the search flow for unified autosuggest, supplying a command factory that switches between
 * the unified and default pipelines per request.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

public class UnifiedAutoSuggestionService extends
        SearchFlowService<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    /**
     * One factory is built per service instance when the field is initialized, using the searchers
     * the shared searcher factory returns at that moment.
     */
    UnifiedAutoSuggestionCommandFactory commandFactory = new UnifiedAutoSuggestionCommandFactory(SearcherFactory.getPoiSearcher(),
             SearcherFactory.getCategorySearcher(),
             SearcherFactory.getAdminSearcher(),
             SearcherFactory.getChainSearcher()
            );

    @Override
    public SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse> getSearchFlowCommandFactory() {
        return commandFactory;
    }

}
