/*
 * Assembles the command lists for the non-contextual parsing flow: the same three preprocessing
 * commands as the contextual factory, a parsing list whose contents depend on the current region,
 * and a postprocessing list that ranks, sorts, dedups and converts to a ParserResponse. The region
 * is read once in the constructor, so a factory keeps the lists it was built with. Each getter
 * ignores its request and returns the same shared list.
 */
package com.fenvovel.onebox.parser;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onebox.parser.commands.AdminParsing;
import com.fenvovel.onebox.parser.commands.BusStationParsing;
import com.fenvovel.onebox.parser.commands.ChineseSZMParsing;
import com.fenvovel.onebox.parser.commands.DedupCommand;
import com.fenvovel.onebox.parser.commands.DoorStreetParsing;
import com.fenvovel.onebox.parser.commands.HumanParsing;
import com.fenvovel.onebox.parser.commands.LatLonParserCommand;
import com.fenvovel.onebox.parser.commands.LocalityParsing;
import com.fenvovel.onebox.parser.commands.ModelParsing;
import com.fenvovel.onebox.parser.commands.ParserMapping;
import com.fenvovel.onebox.parser.commands.PlacePartialParsing;
import com.fenvovel.onebox.parser.commands.PoiDoorStreetParsing;
import com.fenvovel.onebox.parser.commands.PostAdminParsing;
import com.fenvovel.onebox.parser.commands.Ranker;
import com.fenvovel.onebox.parser.commands.RegionIDCommand;
import com.fenvovel.onebox.parser.commands.RequestValidator;
import com.fenvovel.onebox.parser.commands.ResponseConverter;
import com.fenvovel.onebox.parser.commands.Sorter;
import com.fenvovel.onebox.parser.commands.SubBuildingDoorIndicatorRemoving;
import com.fenvovel.onebox.parser.commands.WholeQueryParsing;
import com.fenvovel.onebox.parser.commands.XStreetHumanParsing;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser Command Factory
 *
 */
public class ParserCommandFactory implements SearchFlowCommandFactory<ParserRequest, ParserContext, ParserResponse> {
    /**
     * Built once and shared by all requests; the lists are handed out live, so changes a caller
     * makes to them persist.
     */
    private List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> preList = new ArrayList<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>>();
    private List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> parsingList = new ArrayList<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>>();
    private List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> postList = new ArrayList<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>>();

    public ParserCommandFactory(QueryKnowledgeFactory factory) {
        preList.add(new RequestValidator());
        preList.add(new LatLonParserCommand());
        preList.add(new RegionIDCommand(factory));
        // HumanParsing is the first parsing step in every region.
        parsingList.add(new HumanParsing(factory));
        // For the CN region, BusStationParsing and ChineseSZMParsing go in right after
        // HumanParsing and ahead of WholeQueryParsing; every other region leaves them out.
        if (Region.getCurrentRegion() == Region.CN) {
            parsingList.add(new BusStationParsing());
            parsingList.add(new ChineseSZMParsing(factory));
        }
        parsingList.add(new WholeQueryParsing(factory));
        parsingList.add(new AdminParsing(factory));
        // Outside CN, PostAdminParsing is placed directly after AdminParsing; counting both
        // branches, a CN factory holds 13 parsing commands and any other region 12.
        if (Region.getCurrentRegion() != Region.CN) {
            parsingList.add(new PostAdminParsing());
        }
        parsingList.add(new PlacePartialParsing(factory));
        parsingList.add(new LocalityParsing());
        parsingList.add(new PoiDoorStreetParsing());
        parsingList.add(new ParserMapping());
        parsingList.add(new DoorStreetParsing());
        parsingList.add(new XStreetHumanParsing());
        // In both factories this comes just before model parsing; here that is after the street
        // steps, whereas the contextual list places it before them.
        parsingList.add(new SubBuildingDoorIndicatorRemoving());
        parsingList.add(new ModelParsing());

        // Ranking comes before sorting and dedup, and ResponseConverter is last.
        postList.add(new Ranker());
        postList.add(new Sorter());
        postList.add(new DedupCommand());
        postList.add(new ResponseConverter());
    }


    @Override
    public List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> getPreprocessCommands(RequestWrapper<ParserRequest> request) {
        // The request is not consulted, because the region choice was already fixed in the
        // constructor.
        return preList;
    }

    @Override
    public List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> getSearchCommands(RequestWrapper<ParserRequest> request) {
        return parsingList;
    }

    @Override
    public List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> getPostprocessCommands(RequestWrapper<ParserRequest> request) {
        return postList;
    }
}
