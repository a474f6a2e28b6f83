/*
 * Builds two-box suggestion pipelines once, in the constructor: a preprocess list, two alternative
 * search lists and a postprocess list. getSearchCommands picks the first search list when the
 * request's second line is empty. That list holds city suggestions from the admin searcher
 * followed by ranking. Otherwise the second list runs: query expansion, then a SetCommand capped
 * at MAX_LIMIT over six compound groups of category, landmark, chain, brand, airport and door
 * commands, then ranking. The distance tiers used by the brand and door commands depend on whether
 * the region is CN.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SetCommand;
import com.fenvovel.onboard.search.autosuggest.commands.InitSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.InitTwoboxSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.QueryExpansionSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.RankSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.RequestHandlerSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.ResponseHandlerSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AirportAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.CategoryQuerySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalBrandAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalBrandSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalCityStateSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalCitySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalLandmarkSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalTopCitySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCategorySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalChainSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCitySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalDoorAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalLandmarkSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.util.ArrayList;
import java.util.List;

public class TwoboxSuggestionCommandFactory
        implements SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse>
{
    /**
     * The cap passed to the SetCommand that wraps the six compound groups.
     */
    private static final int MAX_LIMIT = 10;
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> preprocessCommands = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> firstSearchCommands = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> secondSearchCommands = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> postprocessCommands = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();

    /**
     * Chosen once, at class load, from the region: seven tiers for CN and three otherwise. Every
     * brand and door command built with a distance is built once per tier.
     */
    protected static final double[]distanceRangeArray = 
            Region.is(Region.CN) ? new double[] { 1.2, 2.4, 5.0, 10.0, 20.0, 50.0, 80.0 }
            : new double[] { 8.0, 32.0, 80.0 };

    public TwoboxSuggestionCommandFactory(
            POISearcher poiSearcher,
            CategorySearcher categorySearcher,
            AddressAdminSearcher addressAdminSearcher,
            ChainSearcher chainSearcher)
    {
        // The same three preprocess commands are used whichever search list is selected.
        preprocessCommands.add(new RequestHandlerSuggestionCommand());
        preprocessCommands.add(new InitSuggestionCommand());
        preprocessCommands.add(new InitTwoboxSuggestionCommand());

        // Three of the city commands query the admin searcher and the global city command takes no
        // searcher; ranking is added after all four.
        firstSearchCommands.add(new LocalCitySuggestionCommand(addressAdminSearcher));
        firstSearchCommands.add(new GlobalTopCitySuggestionCommand(addressAdminSearcher));
        firstSearchCommands.add(new GlobalCityStateSuggestionCommand(addressAdminSearcher));
        firstSearchCommands.add(new GlobalCitySuggestionCommand());
        firstSearchCommands.add(new RankSuggestionCommand());

        // Six compound groups, s1 to s6, are added to this one command in that order.
        SetCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> setCommand = new SetCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(MAX_LIMIT);

        // Query expansion is added ahead of the set command, so it is first in the second search
        // list.
        secondSearchCommands.add(new QueryExpansionSuggestionCommand());

        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> s1 = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        s1.add(new CategoryQuerySuggestionCommand(categorySearcher));
        s1.add(new LocalLandmarkSuggestionCommand(poiSearcher));
        s1.add(new GlobalLandmarkSuggestionCommand(poiSearcher));
        setCommand.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(s1));

        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> s2 = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        s2.add(new LocalCategorySuggestionCommand(poiSearcher, categorySearcher));
        s2.add(new LocalChainSuggestionCommand(poiSearcher, chainSearcher));
        setCommand.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(s2));

        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> s3 = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        // One local brand command per distance tier, each with the flag set to false: seven in CN
        // and three elsewhere.
        for (double distance : distanceRangeArray)
        {
            s3.add(new LocalBrandSuggestionCommand(poiSearcher, distance, false));
        }
        setCommand.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(s3));

        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> s4 = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        s4.add(new GlobalBrandSuggestionCommand(poiSearcher));
        setCommand.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(s4));

        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> s5 = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        s5.add(new AirportAllFieldSuggestionCommand(poiSearcher));
        // s5 holds one airport command plus two commands per tier, so 1 + 2 × 7 = 15 in CN and 1 +
        // 2 × 3 = 7 elsewhere.
        for (double distance : distanceRangeArray)
        {
            s5.add(new LocalBrandAllFieldSuggestionCommand(poiSearcher, distance));
        }
        for (double distance : distanceRangeArray)
        {
            s5.add(new LocalDoorAllFieldSuggestionCommand(distance));
        }

        setCommand.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(s5));

        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> s6 = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        s6.add(new GlobalBrandAllFieldSuggestionCommand(poiSearcher));
        setCommand.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(s6));

        // The set command is followed by ranking, the last of the second search list.
        secondSearchCommands.add(setCommand);
        secondSearchCommands.add(new RankSuggestionCommand());

        postprocessCommands.add(new ResponseHandlerSuggestionCommand());
    }

    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getPreprocessCommands(
            RequestWrapper<SuggestionRequest> requestWrapper)
    {
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getSearchCommands(
            RequestWrapper<SuggestionRequest> requestWrapper)
    {
        // getSecondLine() must be non-null here. A second line of "" selects the city list, and
        // any other text selects the second list.
        if (requestWrapper.getRequest().getSecondLine().isEmpty())
        {
            return firstSearchCommands;
        }
        return secondSearchCommands;
    }

    @Override
    public  List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getPostprocessCommands(
            RequestWrapper<SuggestionRequest> requestWrapper)
    {
        return postprocessCommands;
    }

}
