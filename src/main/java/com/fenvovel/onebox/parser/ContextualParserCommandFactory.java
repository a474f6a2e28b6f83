/*
 * Assembles the fixed command lists that a search flow uses for contextual parsing: a
 * preprocessing list that validates the request and resolves lat/lon and region id, a parsing list
 * of contextual admin, partition, model and street steps, and a postprocessing list that boosts,
 * filters, ranks, dedups and converts the result to a ParserResponse. The lists are filled once in
 * the constructor, and every getter returns the same list whatever request it is given. The one
 * QueryKnowledgeFactory passed in goes only to the region-id and admin-parsing commands.
 */
package com.fenvovel.onebox.parser;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onebox.parser.commands.CandidateFilter;
import com.fenvovel.onebox.parser.commands.LatLonParserCommand;
import com.fenvovel.onebox.parser.commands.RegionIDCommand;
import com.fenvovel.onebox.parser.commands.RequestValidator;
import com.fenvovel.onebox.parser.commands.ResponseConverter;
import com.fenvovel.onebox.parser.commands.SubBuildingDoorIndicatorRemoving;
import com.fenvovel.onebox.parser.commands.contextual.ContextualAdminParsing;
import com.fenvovel.onebox.parser.commands.contextual.ContextualDedupCommand;
import com.fenvovel.onebox.parser.commands.contextual.ContextualDoorStreetParsing;
import com.fenvovel.onebox.parser.commands.contextual.ContextualModelMapping;
import com.fenvovel.onebox.parser.commands.contextual.ContextualModelParsing;
import com.fenvovel.onebox.parser.commands.contextual.ContextualPOIStreetParsing;
import com.fenvovel.onebox.parser.commands.contextual.ContextualWholeQueryParsing;
import com.fenvovel.onebox.parser.commands.contextual.ContextualXStreetParsing;
import com.fenvovel.onebox.parser.commands.contextual.LayerRanker;
import com.fenvovel.onebox.parser.commands.contextual.ModelBooster;
import com.fenvovel.onebox.parser.commands.contextual.Partitioner;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Contextual Parser Command
 */
public class ContextualParserCommandFactory
        implements SearchFlowCommandFactory<ParserRequest, ParserContext, ParserResponse> {
    /**
     * The three lists are built once and shared by every request this factory serves, so each
     * command instance in them is reused across requests.
     */
    private List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> preList = new ArrayList<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>>();
    private List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> parsingList = new ArrayList<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>>();
    private List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> postList = new ArrayList<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>>();

    /**
     * Add order fixes each command's position in its list, so moving an add reorders the steps
     * handed to the flow.
     */
    public ContextualParserCommandFactory(QueryKnowledgeFactory factory) {
        preList.add(new RequestValidator());
        preList.add(new LatLonParserCommand());
        preList.add(new RegionIDCommand(factory));

        // ContextualAdminParsing is the only parsing command given the knowledge factory, and it
        // sits first, ahead of Partitioner and the model and street steps.
        parsingList.add(new ContextualAdminParsing(factory));
        parsingList.add(new Partitioner());
        parsingList.add(new ContextualModelMapping());
        parsingList.add(new SubBuildingDoorIndicatorRemoving());
        parsingList.add(new ContextualModelParsing());
        parsingList.add(new ContextualDoorStreetParsing());
        parsingList.add(new ContextualPOIStreetParsing());
        parsingList.add(new ContextualXStreetParsing());
        parsingList.add(new ContextualWholeQueryParsing());

        // ResponseConverter is placed last, after boosting, filtering, ranking and dedup.
        postList.add(new ModelBooster());
        postList.add(new CandidateFilter());
        postList.add(new LayerRanker());
        postList.add(new ContextualDedupCommand());
        postList.add(new ResponseConverter());
    }

    @Override
    public List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> getPreprocessCommands(
            RequestWrapper<ParserRequest> requestWrapper) {
        // The live list is returned rather than a copy, so a caller that adds or removes commands
        // changes them for all later requests; the request wrapper is never consulted.
        return preList;
    }

    @Override
    public List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> getSearchCommands(
            RequestWrapper<ParserRequest> requestWrapper) {
        return parsingList;
    }

    @Override
    public List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> getPostprocessCommands(
            RequestWrapper<ParserRequest> requestWrapper) {
        return postList;
    }
}
