/*
 * Builds the fixed onebox search pipeline once per factory. It holds four preprocess commands,
 * from initialisation through parsing to suggestion prefetch, two search commands for RGC and
 * aggregation, and seven postprocess commands that convert, deduplicate, filter and paginate
 * results. The three getters ignore the request and return the same list instances every time, so
 * every request shares one set of command objects, and any change to a returned list affects all
 * later requests.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.onebox.command.InitCommand;
import com.fenvovel.onboard.search.onebox.command.KRDongFiltering;
import com.fenvovel.onboard.search.onebox.command.NextPageCommand;
import com.fenvovel.onboard.search.onebox.command.Paginator;
import com.fenvovel.onboard.search.onebox.command.QueryConversionCommand;
import com.fenvovel.onboard.search.onebox.command.ResultConverting;
import com.fenvovel.onboard.search.onebox.command.parser.ParsingCommand;
import com.fenvovel.onboard.search.onebox.command.resolver.Aggregator;
import com.fenvovel.onboard.search.onebox.command.resolver.RGCCommand;
import com.fenvovel.onboard.search.onebox.plugin.OneboxOnlineDedupPluginCommand;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onebox.parser.ParserService;

import java.util.ArrayList;
import java.util.List;

public class OneboxCommandFactory implements
        SearchFlowCommandFactory<OneboxRequest, OneboxContext, OneboxResponse> {
    /**
     * The command lists are filled only by the constructor, and insertion order is the order in
     * which each group is returned.
     */
    private List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> preprocessCommands =
            new ArrayList<>();

    private List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> searchCommands =
            new ArrayList<>();

    private List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> postprocessCommands =
            new ArrayList<>();

    public OneboxCommandFactory(ParserService parserService,
            PlaceSearchService searchService) {
        preprocessCommands.add(new InitCommand());
        preprocessCommands.add(new QueryConversionCommand());
        // ObtainSuggestionCandidates follows ParsingCommand in this list and decides whether to
        // skip from the tag candidates present in the context.
        preprocessCommands.add(new ParsingCommand(parserService));
        preprocessCommands.add(new ObtainSuggestionCandidates());

        searchCommands.add(new RGCCommand());
        searchCommands.add(new Aggregator(searchService));

        postprocessCommands.add(new ResultConverting());
        // DedupCommand and CountryFiltering both edit the response's result list in place, and
        // they are placed before NextPageCommand and Paginator.
        postprocessCommands.add(new DedupCommand());
        postprocessCommands.add(new OneboxOnlineDedupPluginCommand());
        postprocessCommands.add(new KRDongFiltering());
        postprocessCommands.add(new CountryFiltering());
        postprocessCommands.add(new NextPageCommand());
        postprocessCommands.add(new Paginator());
    }

    @Override
    public List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> getPreprocessCommands(
            RequestWrapper<OneboxRequest> requestWrapper) {
        // Returns the shared list itself, not a copy.
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> getSearchCommands(
            RequestWrapper<OneboxRequest> requestWrapper) {
        return searchCommands;
    }

    @Override
    public List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> getPostprocessCommands(
            RequestWrapper<OneboxRequest> requestWrapper) {
        return postprocessCommands;
    }
}
