/*
 * Serves the command lists for autosuggest requests by delegating to one of two factories built
 * once in the constructor. Requests that enable unification get the unified pipeline, and every
 * other request, including a null wrapper or null request, gets the default factory built from the
 * four searchers.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.autosuggest.DefaultSuggestionCommandFactory;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.util.List;

public class UnifiedAutoSuggestionCommandFactory implements SearchFlowCommandFactory<
        SuggestionRequest, SuggestionContext, SuggestionResponse> {
    private SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse> nonUnificationFactoryImpl;
    private SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse> unificationFactoryImpl;

    public UnifiedAutoSuggestionCommandFactory(POISearcher poiSearcher, CategorySearcher categorySearcher,
                                               AddressAdminSearcher adminSearcher, ChainSearcher chainSearcher){
        // The default factory receives the injected searchers, while the unified one takes its
        // searchers from the shared searcher factory.
        nonUnificationFactoryImpl = new DefaultSuggestionCommandFactory(poiSearcher ,categorySearcher ,adminSearcher ,chainSearcher);
        unificationFactoryImpl = new UnificationSuggestionCommandFactory();
    }

    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getPostprocessCommands(
            RequestWrapper<SuggestionRequest> requestWrapper) {
        // Each getter selects the factory separately, so all three lists for a request come from
        // the same factory as long as its unification flag does not change between calls.
        return getFactoryImpl(requestWrapper).getPostprocessCommands(requestWrapper);
    }

    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getPreprocessCommands(
            RequestWrapper<SuggestionRequest> requestWrapper) {
        return getFactoryImpl(requestWrapper).getPreprocessCommands(requestWrapper);
    }

    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getSearchCommands(
            RequestWrapper<SuggestionRequest> requestWrapper) {
        return getFactoryImpl(requestWrapper).getSearchCommands(requestWrapper);
    }

    private SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse> getFactoryImpl(
            RequestWrapper<SuggestionRequest> requestWrapper){
        // A null wrapper or null request falls back to the default factory and does not fail.
        if(requestWrapper != null && requestWrapper.getRequest() != null && requestWrapper.getRequest().isEnableUnification()){
            return unificationFactoryImpl;
        }
        return nonUnificationFactoryImpl;
    }
}
