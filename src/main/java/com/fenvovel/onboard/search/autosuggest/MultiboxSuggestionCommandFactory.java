/*
 * Builds the multibox suggestion pipelines once, in the constructor, as three fixed command lists:
 * preprocess, search and postprocess. Preprocess sets up the request and then looks in the
 * suggestion cache. Search runs four type-specific suggestion commands (intersection, door,
 * street, place), each given the multibox types it covers, and then ranks the results. Postprocess
 * builds the response and then saves to the cache. Every getter ignores its request wrapper and
 * returns the same list instance, so a change a caller makes to a returned list is seen by every
 * later request.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.InitializeMultiboxRequestCommand;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.MultiboxDoorSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.MultiboxIntersectionSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.MultiboxPlaceSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.MultiboxResponseHandlerSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.MultiboxStreetSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.MultiboxSuggestionCacheSaveCommand;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.MultiboxSuggestionCacheSearchCommand;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.RankMultiboxSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest.MultiboxTypeEnum;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiboxSuggestionCommandFactory
        implements
            SearchFlowCommandFactory<MultiboxSuggestionRequest,MultiboxSuggestionContext,MultiboxSuggestionResponse>
{

    /**
     * Filled only by the constructor; the list keeps commands in the order they are added.
     */
    private List<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>> preprocessCommands = new ArrayList<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>>();
    private List<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>> searchCommands = new ArrayList<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>>();
    private List<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>> postprocessCommands = new ArrayList<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>>();

    public MultiboxSuggestionCommandFactory(POISearcher poiSearcher)
    {
        // Initialization is added ahead of the cache lookup, so it comes first in list order.
        preprocessCommands.add(new InitializeMultiboxRequestCommand());
        preprocessCommands.add(new MultiboxSuggestionCacheSearchCommand());

        // The intersection command covers seven types: the no-admin, admin-present and
        // prefix-admin variants of street and cross-street matching.
        searchCommands.add(
                new MultiboxIntersectionSuggestionCommand(
                        Arrays.asList(
                            MultiboxTypeEnum.NOADMIN_PREFIXSTREET,
                            MultiboxTypeEnum.NOADMIN_PREFIXXSTREET,
                            MultiboxTypeEnum.NOADMIN_EXACTSTREET_EXACTXSTREET,
                            MultiboxTypeEnum.ADMINPRESENT_STREETPREFIX,
                            MultiboxTypeEnum.ADMINPRESENT_PREFIXXSTREET,
                            MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET,
                            MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET_EXACTXSTREET
                        )
                )
        );

        searchCommands.add(
                new MultiboxDoorSuggestionCommand(
                        Arrays.asList(
                                MultiboxTypeEnum.MULTIBOX_DOOR
                        )
                )
        );

        searchCommands.add(
                new MultiboxStreetSuggestionCommand(
                        Arrays.asList(
                                MultiboxTypeEnum.MULTIBOX_STREET
                        )
                )
        );

        // The place command is the only search command here that is given the POI searcher.
        searchCommands.add(
                new MultiboxPlaceSuggestionCommand(
                        poiSearcher,
                        Arrays.asList(
                                MultiboxTypeEnum.MULTIBOX_PLACE
                        )
                )
        );
        // Ranking is added after all four type-specific commands, so it is last in the search
        // list.
        searchCommands.add(new RankMultiboxSuggestionCommand());

        // The response handler is added before the cache save, so the save comes second in list
        // order.
        postprocessCommands.add(new MultiboxResponseHandlerSuggestionCommand());
        postprocessCommands.add(new MultiboxSuggestionCacheSaveCommand());
    }

    @Override
    public List<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>> getPostprocessCommands(
            RequestWrapper<MultiboxSuggestionRequest> requestWrapper)
    {
        // The wrapper is not consulted; every request gets this same list.
        return postprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>> getPreprocessCommands(
            RequestWrapper<MultiboxSuggestionRequest> requestWrapper)
    {
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>> getSearchCommands(
            RequestWrapper<MultiboxSuggestionRequest> requestWrapper)
    {
        return searchCommands;
    }

}
