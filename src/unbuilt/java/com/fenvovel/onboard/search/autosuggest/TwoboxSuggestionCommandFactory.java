/*
 * Builds the two-box autosuggest pipelines once, in the constructor, and hands the same lists out
 * for every request. Each request gets the same preprocess steps (request handling, suggestion
 * init, two-box init) and the same response-handler postprocess step; only the search step depends
 * on the second line. With an empty second line the search list holds the city suggesters followed
 * by ranking; otherwise it holds query expansion, a SetCommand capped at MAX_LIMIT grouping six
 * CompoundCommand branches of category, landmark, chain, brand, airport and door suggesters, and
 * then ranking.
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

/**
 * Command factory of autosuggestion
 */
public class TwoboxSuggestionCommandFactory implements
        SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    /**
     * Max suggestion limit for total second line result
     */
    private static final int MAX_LIMIT = 10;
    /**
     * Each list here is filled once by the constructor and returned directly by the getters, so a
     * caller that modifies a returned list changes it for every later request.
     */
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> preprocessCommands = new
            ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> firstSearchCommands = new
            ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> secondSearchCommands = new
            ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> postprocessCommands = new
            ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();

    /**
     * Evaluated once at class initialization: in the CN region it holds seven distances from 1.2
     * to 80, elsewhere three (8, 32 and 80), and each value yields one brand and one door command
     * in branch 5.
     */
    protected static final double[] distanceRangeArray = Region.is(Region.CN) ? new double[]{1.2, 2.4, 5, 10, 20, 50, 80} : new double[]{8, 32, 80};

    public TwoboxSuggestionCommandFactory(POISearcher poiSearcher, CategorySearcher categorySearcher, AddressAdminSearcher addressAdminSearcher, ChainSearcher chainSearcher) {

        // Request handling comes first, then the generic init and the two-box specific init, in
        // that list order.
        preprocessCommands.add(new RequestHandlerSuggestionCommand());
        preprocessCommands.add(new InitSuggestionCommand());
        preprocessCommands.add(new InitTwoboxSuggestionCommand());


        // First-line search: three city suggesters backed by the admin searcher, one that takes no
        // searcher, and ranking placed last so it follows all of them in the list.
        firstSearchCommands.add(new LocalCitySuggestionCommand(addressAdminSearcher));
        firstSearchCommands.add(new GlobalTopCitySuggestionCommand(addressAdminSearcher));
        firstSearchCommands.add(new GlobalCityStateSuggestionCommand(addressAdminSearcher));
        firstSearchCommands.add(new GlobalCitySuggestionCommand());
        firstSearchCommands.add(new RankSuggestionCommand());


        /**
         * set command for second line suggestion query
         */
        SetCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> twoboxSecondLineCommand = new SetCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(MAX_LIMIT);
        // Query expansion is added before the SetCommand, so it precedes every second-line branch
        // in the list.
        secondSearchCommands.add(new QueryExpansionSuggestionCommand());

        //branch 1 command including CategoryQuerySuggestionCommand、LocalLandmarkSuggestionCommand、GlobalLandmarkSuggestionCommand
        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> commandSet1 = new
                ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        // Branch 1 mixes the category searcher with two POI-based landmark suggesters; each branch
        // is wrapped in its own CompoundCommand, so the SetCommand ends up with six entries.
        commandSet1.add(new CategoryQuerySuggestionCommand(categorySearcher));
        commandSet1.add(new LocalLandmarkSuggestionCommand(poiSearcher));
        commandSet1.add(new GlobalLandmarkSuggestionCommand(poiSearcher));
        twoboxSecondLineCommand.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(commandSet1));

        //branch 2 command including LocalCategorySuggestionCommand、LocalChainSuggestionCommand
        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> commandSet2 = new
                ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        // Local category needs both the POI and category searchers, local chain both the POI and
        // chain searchers.
        commandSet2.add(new LocalCategorySuggestionCommand(poiSearcher, categorySearcher));
        commandSet2.add(new LocalChainSuggestionCommand(poiSearcher, chainSearcher));
        twoboxSecondLineCommand.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(commandSet2));

        //branch 3 command including LocalBrandSuggestionCommand
        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> commandSet3 = new
                ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        // Local and global brand suggesters sit in separate branches 3 and 4 rather than sharing
        // one CompoundCommand.
        commandSet3.add(new LocalBrandSuggestionCommand(poiSearcher));
        twoboxSecondLineCommand.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(commandSet3));

        //branch 4 command including GlobalBrandSuggestionCommand
        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> commandSet4 = new
                ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        commandSet4.add(new GlobalBrandSuggestionCommand(poiSearcher));
        twoboxSecondLineCommand.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(commandSet4));

        //branch 5 command including AirportAllFieldSuggestionCommand、LocalBrandAllFieldSuggestionCommand、LocalDoorAllFieldSuggestionCommand
        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> commandSet5 = new
                ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();

        // Branch 5 holds the airport suggester, then every brand distance in array order, then
        // every door distance; outside CN that is 1 + 3 + 3 = 7 commands, in CN 1 + 7 + 7 = 15.
        commandSet5.add(new AirportAllFieldSuggestionCommand(poiSearcher));
        for (double distance : distanceRangeArray) {
            commandSet5.add(new LocalBrandAllFieldSuggestionCommand(poiSearcher, distance));
        }
        for (double distance : distanceRangeArray) {
            // The door suggester takes only a distance, no searcher.
            commandSet5.add(new LocalDoorAllFieldSuggestionCommand(distance));
        }

        // Branch 5 is added to the SetCommand only after both distance loops finish, so all of its
        // commands are in place.
        twoboxSecondLineCommand.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(commandSet5));

        //branch 6 command including GlobalBrandAllFieldSuggestionCommand
        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> commandSet6 = new
                ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        // Global all-field brand suggestions form the sixth and last branch.
        commandSet6.add(new GlobalBrandAllFieldSuggestionCommand(poiSearcher));
        twoboxSecondLineCommand.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(commandSet6));


        /**
         * add twobox second line command to second search command
         */
        secondSearchCommands.add(twoboxSecondLineCommand);

        // Ranking is added after the SetCommand so it comes last in the second-line list.
        secondSearchCommands.add(new RankSuggestionCommand());

        //postprocess commands
        postprocessCommands.add(new ResponseHandlerSuggestionCommand());
    }

    /**
     * Ignores the request and returns the shared preprocess list.
     */
    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getPreprocessCommands(RequestWrapper<SuggestionRequest> requestWrapper) {
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getSearchCommands(RequestWrapper<SuggestionRequest> requestWrapper) {
        // The only per-request choice: an empty second line selects the city list and a non-empty
        // one the second-line list; a null second line throws a NullPointerException here instead
        // of picking either.
        if (requestWrapper.getRequest().getSecondLine().isEmpty()) {
            return firstSearchCommands;
        } else {
            return secondSearchCommands;
        }
    }

    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getPostprocessCommands(RequestWrapper<SuggestionRequest> requestWrapper) {
        // Returns the shared list holding only the response handler, whatever the request.
        return postprocessCommands;
    }

}
