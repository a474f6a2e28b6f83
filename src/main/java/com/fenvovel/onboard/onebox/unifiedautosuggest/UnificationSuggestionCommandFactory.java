/*
 * Builds the fixed command pipeline for unified autosuggest requests: preprocessing (validation,
 * context setup, cache lookup), search, and postprocessing (dedup, filtering, ranking, response
 * building, cache save). The lists are filled once in the constructor, and each getter returns the
 * same list instance whatever the request, so the order of the add calls is the order in which
 * commands are handed out.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.autosuggest.commands.RequestValidator;
import com.fenvovel.onboard.search.autosuggest.commands.ResponseHandlerSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.SpecialCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.UnifiedRecentSearchesSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.P13NQueryParsingCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.QueryPredictCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocodingGeoQueryPrepareCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocodingSuggestionQueryRewriter;
import com.fenvovel.onboard.search.unifiedautosuggest.places.PlaceGeoQueryPrepareCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.places.PlacePartialQueryIdentifier;
import com.fenvovel.onboard.search.unifiedautosuggest.places.PlaceSuggestionQueryRewriter;

import java.util.ArrayList;
import java.util.List;

class UnificationSuggestionCommandFactory implements SearchFlowCommandFactory<
        SuggestionRequest, SuggestionContext, SuggestionResponse> {
    /**
     * These three lists are shared by every request served by this factory instance, so changing
     * them after construction affects all later callers.
     */
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> preprocessCommands = new ArrayList<>();
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> searchCommands = new ArrayList<>();
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> postprocessCommands = new ArrayList<>();

    public UnificationSuggestionCommandFactory() {
        // Validation, context initialization and the cache lookup come first, ahead of any search
        // command.
        preprocessCommands.add(new RequestValidator());
        preprocessCommands.add(new InitializeContext());
        preprocessCommands.add(new CacheSearchCommand());
        //unification search commands
        searchCommands.add(new SpecialCommand());
        // Recent searches use the admin searcher from the shared searcher factory.
        searchCommands.add(new UnifiedRecentSearchesSuggestionCommand(SearcherFactory.getAdminSearcher()));
        // Query expansion is added before the place and geocoding preparation commands, so the
        // expansion sets it fills in the context already exist when those commands come up.
        searchCommands.add(new UnifiedQueryExpansion());
        //places commands
        searchCommands.add(new PlaceGeoQueryPrepareCommand());
        searchCommands.add(new PlacePartialQueryIdentifier());
        searchCommands.add(new PlaceSuggestionQueryRewriter());
        //geocoding commands
        searchCommands.add(new GeocodingSuggestionQueryRewriter());
        searchCommands.add(new GeocodingGeoQueryPrepareCommand());
        //others
        searchCommands.add(new P13NQueryParsingCommand());
        searchCommands.add(new QueryPredictCommand());
        // RunTierCommand comes after every query preparation and parsing command, followed by the
        // online dedup plugin.
        searchCommands.add(new RunTierCommand());
        searchCommands.add(new OnlineDedupPluginCommand());

        // Caching is the last postprocess step, after dedup, filtering, ranking and response
        // handling.
        postprocessCommands.add(new DedupCommand());
        postprocessCommands.add(new ResultFilter());
        postprocessCommands.add(new RankingCommand());
        postprocessCommands.add(new ResponseHandlerSuggestionCommand());
        postprocessCommands.add(new CacheSaveCommand());
    }

    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getPostprocessCommands(
            RequestWrapper<SuggestionRequest> requestWrapper) {
        // The request argument is not used, and the stored list itself is returned.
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
