/*
 * Assembles the multibox suggestion pipeline once, in the constructor, and returns the same lists
 * for every request. Preprocessing holds only the request initializer. Search runs the
 * intersection, door and place commands, each built with the MultiboxTypeEnum values it is given,
 * and then ranking last. Postprocessing holds only the multibox response handler. The POISearcher
 * is passed only to the place command.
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
import com.fenvovel.onboard.search.autosuggest.commands.multibox.RankMultiboxSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiboxSuggestionCommandFactory implements SearchFlowCommandFactory<MultiboxSuggestionRequest,
        MultiboxSuggestionContext, MultiboxSuggestionResponse> {

    /**
     * Filled once by the constructor and returned as the same mutable instances by the getters, so
     * a change made by a caller persists across requests.
     */
    private List<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>>
            preprocessCommands =
            new ArrayList<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext,
                    MultiboxSuggestionResponse>>();
    private List<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>>
            searchCommands =
            new ArrayList<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext,
                    MultiboxSuggestionResponse>>();;
    private List<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>>
            postprocessCommands =
            new ArrayList<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext,
                    MultiboxSuggestionResponse>>();

    public MultiboxSuggestionCommandFactory(POISearcher poiSearcher){
        preprocessCommands.add(new InitializeMultiboxRequestCommand());

        // Receives seven MultiboxTypeEnum values in a fixed-size Arrays.asList list: three NOADMIN
        // variants, two ADMINPRESENT variants and two PREFIXADMIN variants.
        searchCommands.add(new MultiboxIntersectionSuggestionCommand(Arrays.asList(MultiboxSuggestionRequest
                .MultiboxTypeEnum.NOADMIN_PREFIXSTREET, MultiboxSuggestionRequest.MultiboxTypeEnum.NOADMIN_PREFIXXSTREET,
                MultiboxSuggestionRequest.MultiboxTypeEnum.NOADMIN_EXACTSTREET_EXACTXSTREET, MultiboxSuggestionRequest
                        .MultiboxTypeEnum.ADMINPRESENT_STREETPREFIX, MultiboxSuggestionRequest.MultiboxTypeEnum
                        .ADMINPRESENT_PREFIXXSTREET, MultiboxSuggestionRequest.MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET,
                MultiboxSuggestionRequest.MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET_EXACTXSTREET)));

        // The door and place commands each receive a single-element type list.
        searchCommands.add(new MultiboxDoorSuggestionCommand(Arrays.asList(MultiboxSuggestionRequest.MultiboxTypeEnum
                .MULTIBOX_DOOR)));

        searchCommands.add(new MultiboxPlaceSuggestionCommand(poiSearcher, Arrays.asList(MultiboxSuggestionRequest
                .MultiboxTypeEnum.MULTIBOX_PLACE)));

        // Ranking is added last, after all three suggestion commands.
        searchCommands.add(new RankMultiboxSuggestionCommand());

        postprocessCommands.add(new MultiboxResponseHandlerSuggestionCommand());
    }

    /**
     * Every getter ignores the request wrapper and returns the list built in the constructor.
     */
    @Override public List<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>>
    getPostprocessCommands(RequestWrapper<MultiboxSuggestionRequest> requestWrapper) {
        return postprocessCommands;
    }

    @Override public List<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>>
    getPreprocessCommands(RequestWrapper<MultiboxSuggestionRequest> requestWrapper) {
        return preprocessCommands;
    }

    @Override public List<SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse>>
    getSearchCommands(RequestWrapper<MultiboxSuggestionRequest> requestWrapper) {
        return searchCommands;
    }
}
