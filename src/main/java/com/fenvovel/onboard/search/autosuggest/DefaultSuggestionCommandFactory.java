/*
 * Builds the fixed chain of autosuggest commands for the search flow once per instance, then
 * returns the same lists for every request. The constructor passes the supplied searchers into
 * three lists. The preprocessing list holds validation, request handling and initialisation, and
 * the postprocessing list holds the response handler. The search list holds, in this order, query
 * expansion, a SetCommand with a special compound command and one large main compound command,
 * then country filtering, POI deduplication, grouping and ranking. Which main candidates are added
 * depends on the region at construction time and on the distance ranges shared with
 * AbstractSuggestionSearchCommand.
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
import com.fenvovel.onboard.search.autosuggest.commands.RequestValidator;
import com.fenvovel.onboard.search.autosuggest.commands.ResponseHandlerSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminBrandSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminCategoryStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminCategorySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminChainStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminChainSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminCrossStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminDoorSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminLandmarkSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminRecentSearchesSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminStreetDoorSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.AdminTaggingCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalAirportSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalBrandAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalCitySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalLandmarkSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalPopularPOISuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalUniqBrandExactSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GlobalZipSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.GroupingSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalAirportSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandAllFieldAvoidPrefixSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandAllFieldWordSuggestionExactMatch;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandCategoryAllFieldAvoidPrefixSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandCategoryAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalBrandZipAllFieldAvoidPrefixSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCategoryStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCategorySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalChainStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalChainSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCitiesSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCityCountrySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCityStateSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCityWithZipSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalCrossStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalDoorAllFieldAvoidPrefixSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalDoorAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalDoorSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalExactBrandSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalLandmarkSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalLocalitySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalPopularPOISuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalStateSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalStreetAllFieldAvoidPrefixSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalStreetAllFieldSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalStreetAllFieldWordSuggestionExactMatch;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalTWSpecialStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalTopCitySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalTopCountySuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.LocalZipSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.RecentSearchesSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.SpecialCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.StreetPOISuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.search.WordPrefixSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class DefaultSuggestionCommandFactory implements SearchFlowCommandFactory<SuggestionRequest, SuggestionContext, SuggestionResponse>
{
    /**
     * Its only use is as the constructor argument of the SetCommand below.
     */
    private static final int                                                                      MAX_LIMIT           = 1;
    /**
     * Each of the three lists is filled only in the constructor and returned by reference from its
     * getter. Anything a caller adds to or removes from a list therefore changes the flow for
     * every later request on this factory.
     */
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> preprocessCommands  = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> searchCommands      = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
    private List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> postprocessCommands = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
    /**
     * This is the same array object as AbstractSuggestionSearchCommand.distanceRangeArray, not a
     * copy. The constructor reads index 0 and the last index, so the array needs at least one
     * entry.
     */
    protected static final double[]                                                               distanceRangeArray  = AbstractSuggestionSearchCommand.distanceRangeArray;

    /**
     * The supplied searchers are shared by every command that takes them, and the factory keeps no
     * field for them. Region.is is checked only here, so a factory built under one region keeps
     * that region's command set for its lifetime.
     */
    public DefaultSuggestionCommandFactory(POISearcher poiSearcher,
            CategorySearcher categorySearcher,
            AddressAdminSearcher addressAdminSearcher,
            ChainSearcher chainSearcher)
    {
        // The preprocessing commands are stored in this order (validation, request handling,
        // initialisation), and getPreprocessCommands returns them unchanged.
        preprocessCommands.add(new RequestValidator());
        preprocessCommands.add(new RequestHandlerSuggestionCommand());
        preprocessCommands.add(new InitSuggestionCommand());

        // Query expansion is placed before the set of main searches in the search list.
        searchCommands.add(new QueryExpansionSuggestionCommand());
        // The set receives exactly two compound commands: the special one and the main one built
        // below.
        SetCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> mainSearchCommandsBySet = new SetCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
                (MAX_LIMIT);

        // Special
        List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> commandList = null;
        // commandList is pointed at a fresh list for each compound command, so the special
        // command's list is never extended by the main commands added later.
        commandList = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        commandList.add(new SpecialCommand());
        mainSearchCommandsBySet.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(commandList));

        // Main
        commandList = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
        // The main candidates start with recent searches and with local category, chain, airport
        // and landmark lookups. Next come city, county, state, locality and zip lookups, which
        // take no searcher.
        commandList.add(new RecentSearchesSuggestionCommand(addressAdminSearcher));
        commandList.add(new LocalCategorySuggestionCommand(poiSearcher, categorySearcher));
        commandList.add(new LocalCategoryStreetSuggestionCommand(poiSearcher, categorySearcher));
        commandList.add(new LocalChainSuggestionCommand(poiSearcher, chainSearcher));
        commandList.add(new LocalChainStreetSuggestionCommand(poiSearcher, chainSearcher));
        commandList.add(new LocalAirportSuggestionCommand(poiSearcher));
        commandList.add(new LocalLandmarkSuggestionCommand(poiSearcher));
        commandList.add(new LocalTopCitySuggestionCommand());
        commandList.add(new LocalTopCountySuggestionCommand());
        commandList.add(new LocalCitiesSuggestionCommand());
        commandList.add(new LocalStateSuggestionCommand());
        commandList.add(new LocalLocalitySuggestionCommand());
        commandList.add(new LocalCityStateSuggestionCommand());
        commandList.add(new LocalCityCountrySuggestionCommand());
        commandList.add(new LocalZipSuggestionCommand());
        commandList.add(new LocalCityWithZipSuggestionCommand());
        commandList.add(new GlobalUniqBrandExactSuggestionCommand(poiSearcher));

        commandList.add(new LocalPopularPOISuggestionCommand(poiSearcher));
        commandList.add(new StreetPOISuggestionCommand(poiSearcher, TaskType.LOCAL_STREET_POI));
        commandList.add(new LocalTWSpecialStreetSuggestionCommand());
        // These three commands use only the first distance range and pass true. The loop below
        // adds the same classes again for every range with false, so the first range is covered
        // twice by each of them.
        commandList.add(new LocalDoorSuggestionCommand(poiSearcher, distanceRangeArray[0], true));
        commandList.add(new LocalStreetSuggestionCommand(distanceRangeArray[0], true));
        commandList.add(new LocalBrandSuggestionCommand(poiSearcher, distanceRangeArray[0], true));

        commandList.add(new GlobalLandmarkSuggestionCommand(poiSearcher));
        commandList.add(new GlobalAirportSuggestionCommand(poiSearcher));

        // Adds four commands per distance range, in array order: door, street, brand and
        // brand-street. With three ranges, for example, that is twelve commands.
        for (int i = 0; i < distanceRangeArray.length; i++)
        {
            commandList.add(new LocalDoorSuggestionCommand(poiSearcher, distanceRangeArray[i], false));
            commandList.add(new LocalStreetSuggestionCommand(distanceRangeArray[i], false));
            commandList.add(new LocalBrandSuggestionCommand(poiSearcher, distanceRangeArray[i], false));
            commandList.add(new LocalBrandStreetSuggestionCommand(poiSearcher, distanceRangeArray[i], false));
        }
        commandList.add(new LocalExactBrandSuggestionCommand(poiSearcher));
        commandList.add(new LocalCrossStreetSuggestionCommand());

        // The exact-word-match commands and the avoid-prefix commands after them take fixed
        // integer arguments that the commands themselves interpret.
        commandList.add(new LocalStreetAllFieldWordSuggestionExactMatch(80));
        commandList.add(new LocalBrandAllFieldWordSuggestionExactMatch(poiSearcher, 80));

        commandList.add(new LocalDoorAllFieldAvoidPrefixSuggestionCommand(15));
        commandList.add(new LocalBrandZipAllFieldAvoidPrefixSuggestionCommand(poiSearcher, 15));
        commandList.add(new LocalStreetAllFieldAvoidPrefixSuggestionCommand(15));
        commandList.add(new LocalBrandCategoryAllFieldAvoidPrefixSuggestionCommand(poiSearcher, 15));
        commandList.add(new LocalBrandAllFieldAvoidPrefixSuggestionCommand(poiSearcher, 15));

        // The all-field commands for each range are skipped entirely in CN and TW. Elsewhere, each
        // range adds door, street, brand-category and brand all-field commands. In KR only the
        // brand all-field command is added per range, so three ranges give twelve commands outside
        // KR and three in KR.
        if (!(Region.is(Region.CN) || Region.is(Region.TW)))
        {
            for (double current : distanceRangeArray)
            {
                if (!Region.is(Region.KR)) {
                    commandList.add(new LocalDoorAllFieldSuggestionCommand(current));
                    commandList.add(new LocalStreetAllFieldSuggestionCommand(current));
                    commandList.add(new LocalBrandCategoryAllFieldSuggestionCommand(poiSearcher, current));
                }
                commandList.add(new LocalBrandAllFieldSuggestionCommand(poiSearcher, current));
            }
        }
        // Global zip, city and popular-POI lookups follow the local ones in every region.
        commandList.add(new GlobalZipSuggestionCommand());
        commandList.add(new GlobalCitySuggestionCommand());
        commandList.add(new GlobalPopularPOISuggestionCommand(poiSearcher));

        // Because && and || short-circuit, the program name is fetched only when the region is CN.
        // In CN the admin block is skipped when the program name equals the literal below,
        // ignoring case. For TW and KR the block is added without checking the program name.
        if ((Region.is(Region.CN) && !ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford"))
                || Region.is(Region.TW) || Region.is(Region.KR))
        {
            // Fourteen admin-area commands are appended after the global lookups and before the
            // word-prefix command, starting with tagging and the admin suggestion itself.
            commandList.add(new AdminTaggingCommand());
            commandList.add(new AdminSuggestionCommand());
            commandList.add(new AdminRecentSearchesSuggestionCommand(addressAdminSearcher));
            commandList.add(new AdminLandmarkSuggestionCommand(poiSearcher));
            commandList.add(new AdminCategorySuggestionCommand(poiSearcher, categorySearcher));
            commandList.add(new AdminCategoryStreetSuggestionCommand(poiSearcher, categorySearcher));
            commandList.add(new AdminChainSuggestionCommand(poiSearcher, chainSearcher));
            commandList.add(new AdminChainStreetSuggestionCommand(poiSearcher, chainSearcher));
            commandList.add(new AdminDoorSuggestionCommand());
            commandList.add(new AdminStreetSuggestionCommand());
            // StreetPOISuggestionCommand is used again here with the ADMIN_STREET_POI task type;
            // the main list added it earlier with LOCAL_STREET_POI.
            commandList.add(new StreetPOISuggestionCommand(poiSearcher, TaskType.ADMIN_STREET_POI));
            commandList.add(new AdminStreetDoorSuggestionCommand(poiSearcher));
            commandList.add(new AdminCrossStreetSuggestionCommand());
            commandList.add(new AdminBrandSuggestionCommand(poiSearcher));
        }

        // Word-prefix search takes the last entry of the distance ranges; this is the only place
        // the final index is read.
        commandList.add(new WordPrefixSuggestionCommand(poiSearcher, distanceRangeArray[distanceRangeArray.length - 1]));
        commandList.add(new GlobalBrandAllFieldSuggestionCommand(poiSearcher));

        // The main compound is added to the set only after every candidate, including the
        // region-dependent ones, is already in commandList.
        mainSearchCommandsBySet.addCommand(new CompoundCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>(commandList));
        searchCommands.add(mainSearchCommandsBySet);

        // Country filtering sits in the search list after the main searches and before
        // deduplication, grouping and ranking.
        searchCommands.add(new CountryFilterCommand());

        // Rank and Return
        searchCommands.add(new POIDedupCommand());
        searchCommands.add(new GroupingSuggestionCommand());
        searchCommands.add(new RankSuggestionCommand());

        // Tagging and packaging
        postprocessCommands.add(new ResponseHandlerSuggestionCommand());
    }

    /**
     * Ignores the request and returns the same mutable list built in the constructor on every
     * call.
     */
    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getPreprocessCommands(RequestWrapper<SuggestionRequest> request)
    {
        return preprocessCommands;
    }

    /**
     * Like the other getters, this ignores the request and returns the shared search list.
     */
    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getSearchCommands(RequestWrapper<SuggestionRequest> request)
    {
        return searchCommands;
    }

    /**
     * Returns the shared single-entry postprocessing list, whatever the request.
     */
    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getPostprocessCommands(RequestWrapper<SuggestionRequest> request)
    {
        return postprocessCommands;
    }
}
