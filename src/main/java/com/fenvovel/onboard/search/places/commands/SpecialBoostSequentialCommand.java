/*
 * Builds the sub-command list for the sequential special-boost step. Each call returns a new list
 * holding a single new SpecialBoostRanker, which the sequential base class then runs.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowSequentialCommand;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * this class is every special operation should go through for every region
 */
public class SpecialBoostSequentialCommand
        extends SearchFlowSequentialCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getCommandsToRunInSequential(RequestWrapper<PlaceSearchRequest> request,
                                                                                                                              ContextWrapper<PlaceSearchContext> context) {

        // Fresh instances on every call mean no ranker state is shared between requests.
        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands = new ArrayList<>();
        commands.add(new SpecialBoostRanker());
        return commands;
    }
}
