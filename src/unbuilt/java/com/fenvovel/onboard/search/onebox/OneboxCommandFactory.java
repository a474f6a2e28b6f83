/*
 * Assembles the three command lists of the onebox flow once, in the constructor, and returns the
 * same list objects for every request, whatever the request wrapper holds. Only ParsingCommand
 * gets the parser service and only Aggregator gets the place-search service; every other command
 * is built with no arguments. Because the lists and their commands are shared by all requests, any
 * state kept inside a command is shared too.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.onebox.command.InitCommand;
import com.fenvovel.onboard.search.onebox.command.NextPageCommand;
import com.fenvovel.onboard.search.onebox.command.Paginator;
import com.fenvovel.onboard.search.onebox.command.QueryConversionCommand;
import com.fenvovel.onboard.search.onebox.command.ResultConverting;
import com.fenvovel.onboard.search.onebox.command.infochecker.TagInfoGather;
import com.fenvovel.onboard.search.onebox.command.parser.ParsingCommand;
import com.fenvovel.onboard.search.onebox.command.resolver.Aggregator;
import com.fenvovel.onboard.search.onebox.command.resolver.RGCCommand;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onebox.parser.ParserService;

import java.util.ArrayList;
import java.util.List;

/**
 * The command factory for the flow of search grid key.
 */
public class OneboxCommandFactory implements SearchFlowCommandFactory<OneboxRequest, OneboxContext, OneboxResponse> {
    private List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> preprocessCommands = new ArrayList<>();
    private List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> searchCommands = new ArrayList<>();
    private List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> postprocessCommands = new ArrayList<>();

    public OneboxCommandFactory(ParserService parserService, PlaceSearchService poiSearch) {
        // chain of command pre-process
        preprocessCommands.add(new InitCommand());
        preprocessCommands.add(new QueryConversionCommand());
        preprocessCommands.add(new ParsingCommand(parserService));

        // chain of command search
        searchCommands.add(new RGCCommand());
        searchCommands.add(new TagInfoGather());
        searchCommands.add(new Aggregator(poiSearch));

        // chain of command post-process
        postprocessCommands.add(new ResultConverting());
        // CountryFiltering sits after ResultConverting and before NextPageCommand and Paginator in
        // this list, so if the flow runs the list in order, paging sees only results that survived
        // the country filter.
        postprocessCommands.add(new CountryFiltering());
        postprocessCommands.add(new NextPageCommand());
        postprocessCommands.add(new Paginator());
    }

    @Override
    public List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> getPreprocessCommands(RequestWrapper<OneboxRequest> requestWrapper) {
        // Callers get the live list, so adding to or removing from it changes the chain for all
        // later requests.
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> getSearchCommands(RequestWrapper<OneboxRequest> requestWrapper) {
        return searchCommands;
    }

    @Override
    public List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> getPostprocessCommands(RequestWrapper<OneboxRequest> requestWrapper) {
        return postprocessCommands;
    }

}
