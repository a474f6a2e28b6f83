/*
 * Supplies the fixed command lists for the unified autosuggest flow: preprocess, search and
 * postprocess. The lists are built once in the constructor and every getter returns the same list
 * object whatever the request, so all requests through one factory share these command instances.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.autosuggest.commands.ResponseHandlerSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.UnifiedRecentSearchesSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.ArrayList;
import java.util.List;

public class UnifiedAutoSuggestionCommandFactory implements
        SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> preprocessCommands =
            new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();

    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> searchCommands =
            new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();

    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> postprocessCommands =
            new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();

    public UnifiedAutoSuggestionCommandFactory() {
        // InitializeContext goes first because it installs a new context and response; anything a
        // command stored in the context before it would be replaced.
        preprocessCommands.add(new InitializeContext());
        preprocessCommands.add(new CacheSearchCommand());
        
        // RunTierCommand keeps suggestions already in the context and appends its tier output
        // after them, so anything the command ahead of it leaves in the context stays in front.
        searchCommands.add(new UnifiedRecentSearchesSuggestionCommand(SearcherFactory.getAdminSearcher()));
        searchCommands.add(new RunTierCommand());
        
        // RankingCommand comes first in postprocessing so the commands after it see the ranked and
        // diversified order it writes back to the context.
        postprocessCommands.add(new RankingCommand());
        postprocessCommands.add(new DedupCommand());
        postprocessCommands.add(new ResponseHandlerSuggestionCommand());
        postprocessCommands.add(new CacheSaveCommand());
    }
    
    /**
     * The request argument is not consulted by any of the three getters.
     */
    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getPostprocessCommands(
            RequestWrapper<SuggestionRequest> requestWrapper) {
        return postprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getPreprocessCommands(
            RequestWrapper<SuggestionRequest> requestWrapper) {
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getSearchCommands(
            RequestWrapper<SuggestionRequest> requestWrapper) {
        return searchCommands;
    }

}
