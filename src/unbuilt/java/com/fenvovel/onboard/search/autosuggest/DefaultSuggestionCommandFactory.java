/*
 * Assembles the suggestion command pipeline once, in the constructor, and returns the same three
 * lists for every request. Preprocessing runs the request handler, then the init command. Search
 * runs query expansion, then a SetCommand holding two CompoundCommands (the special command alone,
 * and the long list of suggestion sources), then country filtering, POI dedup, grouping and
 * ranking. Postprocessing runs the response handler. Which sources join the long list depends on
 * Region at construction time and, for CN, on the index program reported by ServiceFactory.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SetCommand;
import com.fenvovel.onboard.search.autosuggest.commands.CountryFilterCommand;
import com.fenvovel.onboard.search.autosuggest.commands.InitSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.POIDedupCommand;
import com.fenvovel.onboard.search.autosuggest.commands.QueryExpansionSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.RankSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.RequestHandlerSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.ResponseHandlerSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminBrandSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminCategorySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminCrossStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminDoorSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminLandmarkSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminTaggingCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalAirportSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalBrandAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalCitySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalLandmarkSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalPopularPOISuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalZipSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GroupingSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalAirportSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandAllFieldAvoidPrefixSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandAllFieldWordSuggestionExactMatch;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandCategoryAllFieldAvoidPrefixSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandCategoryAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandZipAllFieldAvoidPrefixSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCategorySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalChainSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCitiesSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCityCountrySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCityStateSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCityWithZipSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCrossStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalDoorAllFieldAvoidPrefixSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalDoorAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalDoorSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalLandmarkSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalPopularPOISuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalStreetAllFieldAvoidPrefixSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalStreetAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalStreetAllFieldWordSuggestionExactMatch;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalTopCitySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalTopCountySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalZipSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.RecentSearchesSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.SpecialCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class DefaultSuggestionCommandFactory implements SearchFlowCommandFactory<SuggestionRequest, SuggestionContext,
        SuggestionResponse> {
    /**
     * Only passed to the SetCommand constructor that holds both compound command groups.
     */
    private static final int MAX_LIMIT = 1;
    /**
     * All three lists are filled once in the constructor and handed out as the same mutable
     * instances, so any change a caller makes shows in every later request.
     */
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> preprocessCommands =
            new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> searchCommands =
            new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> postprocessCommands =
            new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
    /**
     * Static, so the Region check runs once at class load: CN gets seven ranges from 1.2 to 80.0,
     * and every other region gets 8.0, 32.0 and 80.0.
     */
    protected static final double[] distanceRangeArray = (Region.is(Region.CN)
            ? new double[]{1.2, 2.4, 5.0, 10.0, 20.0, 50.0, 80.0} : new double[]{8.0, 32.0, 80.0});

    /**
     * poiSearcher feeds most POI-based commands. addressAdminSearcher goes only to the
     * recent-searches command, chainSearcher only to the local chain command, and categorySearcher
     * only to the local and admin category commands.
     */
    public DefaultSuggestionCommandFactory(POISearcher poiSearcher, CategorySearcher categorySearcher,
                                           AddressAdminSearcher addressAdminSearcher,
                                           ChainSearcher chainSearcher) {
        // The request handler is added before the init command, and getPreprocessCommands returns
        // them in this order.
        preprocessCommands.add(new RequestHandlerSuggestionCommand());
        preprocessCommands.add(new InitSuggestionCommand());
        // Query expansion is the first search command, ahead of the SetCommand and every filtering
        // step.
        searchCommands.add(new QueryExpansionSuggestionCommand());
        // Holds the special-command group and the source group as two separate CompoundCommands.
        SetCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> parallelCommands = new SetCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(MAX_LIMIT);
        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> specialCommandList = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        specialCommandList.add(new SpecialCommand());
        // SpecialCommand is wrapped alone so it forms its own entry in the SetCommand, added
        // before the source group.
        parallelCommands.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(specialCommandList));
        // Every suggestion source is appended here, in the order it will hold inside the second
        // CompoundCommand.
        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> list = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        list.add(new RecentSearchesSuggestionCommand(addressAdminSearcher));
        // local POI
        list.add(new LocalCategorySuggestionCommand(poiSearcher, categorySearcher));
        list.add(new LocalChainSuggestionCommand(poiSearcher, chainSearcher));
        list.add(new LocalAirportSuggestionCommand(poiSearcher));
        list.add(new LocalLandmarkSuggestionCommand(poiSearcher));

        // local admin
        list.add(new LocalTopCitySuggestionCommand());
        list.add(new LocalTopCountySuggestionCommand());
        list.add(new LocalCitiesSuggestionCommand());
        list.add(new LocalCityStateSuggestionCommand());
        list.add(new LocalCityCountrySuggestionCommand());
        list.add(new LocalZipSuggestionCommand());
        list.add(new LocalCityWithZipSuggestionCommand());
        list.add(new LocalPopularPOISuggestionCommand(poiSearcher));

        // global
        list.add(new GlobalLandmarkSuggestionCommand(poiSearcher));
        list.add(new GlobalAirportSuggestionCommand(poiSearcher));

        // Door/street/cross street/brand
        list.add(new LocalDoorSuggestionCommand(poiSearcher));
        list.add(new LocalStreetSuggestionCommand());
        list.add(new LocalCrossStreetSuggestionCommand());
        list.add(new LocalBrandSuggestionCommand(poiSearcher));

        // All field search
        list.add(new LocalStreetAllFieldWordSuggestionExactMatch(80.0));
        list.add(new LocalBrandAllFieldWordSuggestionExactMatch(poiSearcher, 80.0));

        // The avoid-prefix commands all take a fixed 15.0, whatever the Region.
        list.add(new LocalDoorAllFieldAvoidPrefixSuggestionCommand(15.0));
        list.add(new LocalBrandZipAllFieldAvoidPrefixSuggestionCommand(poiSearcher, 15.0));
        list.add(new LocalStreetAllFieldAvoidPrefixSuggestionCommand(15.0));
        list.add(new LocalBrandCategoryAllFieldAvoidPrefixSuggestionCommand(poiSearcher, 15.0));
        list.add(new LocalBrandAllFieldAvoidPrefixSuggestionCommand(poiSearcher, 15.0));

        // All field search by distance range, outside CN and TW
        if(!Region.is(Region.CN) && !Region.is(Region.TW)) {
            for(double range : distanceRangeArray) {
                list.add(new LocalDoorAllFieldSuggestionCommand(range));
                list.add(new LocalStreetAllFieldSuggestionCommand(range));
                list.add(new LocalBrandCategoryAllFieldSuggestionCommand(poiSearcher, range));
                list.add(new LocalBrandAllFieldSuggestionCommand(poiSearcher, range));
            }
        }

        // These global sources follow all local ones in the list.
        list.add(new GlobalZipSuggestionCommand());
        list.add(new GlobalCitySuggestionCommand());
        list.add(new GlobalPopularPOISuggestionCommand(poiSearcher));
        list.add(new GlobalBrandAllFieldSuggestionCommand(poiSearcher));
        // The admin block is added for TW, or for CN when the index program name differs, ignoring
        // case, from the literal given here. The index service is queried only when the region is
        // CN, because && stops on the false Region check.
        if((Region.is(Region.CN) && !ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")) || Region.is(Region.TW)) {
            list.add(new AdminTaggingCommand());
            list.add(new AdminLandmarkSuggestionCommand(poiSearcher));
            list.add(new AdminCategorySuggestionCommand(poiSearcher, categorySearcher));
            list.add(new AdminStreetSuggestionCommand());
            list.add(new AdminDoorSuggestionCommand(poiSearcher));
            list.add(new AdminCrossStreetSuggestionCommand());
            list.add(new AdminBrandSuggestionCommand(poiSearcher));
        }
        // Added only after every region-dependent source has been appended, as the second entry of
        // the SetCommand.
        parallelCommands
                .addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(list));
        // The SetCommand follows query expansion in searchCommands.
        searchCommands.add(parallelCommands);
        // These four follow the SetCommand in a fixed order: country filter, POI dedup, grouping,
        // with ranking last.
        searchCommands.add(new CountryFilterCommand());
        searchCommands.add(new POIDedupCommand());
        searchCommands.add(new GroupingSuggestionCommand());
        searchCommands.add(new RankSuggestionCommand());
        postprocessCommands.add(new ResponseHandlerSuggestionCommand());
    }

    /**
     * All three getters ignore the request wrapper and return the shared list built in the
     * constructor.
     */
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

    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getPostprocessCommands(
            RequestWrapper<SuggestionRequest> requestWrapper) {
        return postprocessCommands;
    }
}
