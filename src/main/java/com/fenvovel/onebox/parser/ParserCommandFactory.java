/*
 * Supplies the parser's three ordered command lists (preprocessing, parsing and postprocessing),
 * built once in the constructor and handed back unchanged for every request. ParserService hands
 * an instance to SearchManager through the SearchFlowCommandFactory interface. Commands that need
 * query knowledge all share the one QueryKnowledgeFactory given to the constructor. Because the
 * lists are fixed per instance, the region check that adds Chinese-only commands happens once, at
 * construction, not per request.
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
import com.fenvovel.onebox.parser.commands.HumanMappingParsing;
import com.fenvovel.onebox.parser.commands.HumanRegexParsing;
import com.fenvovel.onebox.parser.commands.InitLocationCountryCommand;
import com.fenvovel.onebox.parser.commands.IntentFilter;
import com.fenvovel.onebox.parser.commands.LatLonParserCommand;
import com.fenvovel.onebox.parser.commands.LocalityParsing;
import com.fenvovel.onebox.parser.commands.ModelParsing;
import com.fenvovel.onebox.parser.commands.PlacePartialParsing;
import com.fenvovel.onebox.parser.commands.PoiConjPoiCommand;
import com.fenvovel.onebox.parser.commands.PoiConjXStreetCommand;
import com.fenvovel.onebox.parser.commands.PoiDoorStreetParsing;
import com.fenvovel.onebox.parser.commands.PoiStreetParsing;
import com.fenvovel.onebox.parser.commands.PostAdminParsing;
import com.fenvovel.onebox.parser.commands.Ranker;
import com.fenvovel.onebox.parser.commands.RemoveUnFinishedPath;
import com.fenvovel.onebox.parser.commands.RequestValidator;
import com.fenvovel.onebox.parser.commands.ResponseConverter;
import com.fenvovel.onebox.parser.commands.Sorter;
import com.fenvovel.onebox.parser.commands.SubBuildingDoorIndicatorRemoving;
import com.fenvovel.onebox.parser.commands.WholeQueryParsing;
import com.fenvovel.onebox.parser.commands.XStreetHumanParsing;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;

import java.util.ArrayList;
import java.util.List;

public class ParserCommandFactory implements SearchFlowCommandFactory<ParserRequest, ParserContext, ParserResponse> {
    /**
     * Each list is an ArrayList, so commands keep the order in which the constructor adds them;
     * moving an add call changes the sequence the getters hand out.
     */
    private List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> preList;
    private List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> parsingList;
    private List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> postList;

    /**
     * The logic will be classified into three logical phase, namely preprocess, search, and postprocess.
     */
    public ParserCommandFactory(QueryKnowledgeFactory queryKnowledgeFactory) {
        preList = new ArrayList<>();
        parsingList = new ArrayList<>();
        postList = new ArrayList<>();

        preList.add(new RequestValidator());
        preList.add(new LatLonParserCommand());
        preList.add(new InitLocationCountryCommand());

        parsingList.add(new HumanMappingParsing());
        parsingList.add(new HumanRegexParsing());
        // Region.is(Region.CN) is evaluated while the factory is built, so ChineseSZMParsing and
        // BusStationParsing enter the list only if it is true at that moment; in any other region
        // the parsing list is two commands shorter.
        if (Region.is(Region.CN)) {
            parsingList.add(new ChineseSZMParsing(queryKnowledgeFactory));
        }
        parsingList.add(new WholeQueryParsing(queryKnowledgeFactory));
        parsingList.add(new AdminParsing(queryKnowledgeFactory));
        if (Region.is(Region.CN)) {
            parsingList.add(new BusStationParsing());
        }
        parsingList.add(new PostAdminParsing());
        parsingList.add(new PlacePartialParsing(queryKnowledgeFactory));
        parsingList.add(new LocalityParsing());
        parsingList.add(new PoiDoorStreetParsing());
        parsingList.add(new XStreetHumanParsing());
        parsingList.add(new PoiStreetParsing());

        parsingList.add(new SubBuildingDoorIndicatorRemoving());
        parsingList.add(new PoiConjPoiCommand(queryKnowledgeFactory));//process things like: xxx and yyy
        parsingList.add(new PoiConjXStreetCommand(queryKnowledgeFactory));//process things like: xxx and by street

        parsingList.add(new ModelParsing());

        // StripPunctuation is the only postprocessing command declared in this package; it sits
        // second, after RemoveUnFinishedPath, and edits token text in place in the context's path
        // lists rather than building new paths.
        postList.add(new RemoveUnFinishedPath());
        postList.add(new StripPunctuation());
        postList.add(new IntentFilter());
        postList.add(new Ranker());
        postList.add(new Sorter());
        postList.add(new DedupCommand());
        postList.add(new ResponseConverter());
    }

    /**
     * None of the three getters reads requestWrapper; every request receives the same list
     * instances, so a change made to a returned list carries over to all later requests through
     * this factory.
     */
    @Override
    public List<SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>> getPreprocessCommands(
            RequestWrapper<ParserRequest> requestWrapper) {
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
