/*
 * Runs the two deduplication steps in a fixed order, with PVID-based cross-source dedup first and
 * key-based dedup second. Each step reads and replaces the context candidates, so the second works
 * on what the first leaves. New command instances are created on every call.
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

public class DedupDocSequentialCommand
        extends SearchFlowSequentialCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {


    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getCommandsToRunInSequential(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper) {
        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands = new ArrayList<>();
        // PVID dedup goes first so every HERE_CLOUD POI is still present when its PVIDs are
        // collected, before key dedup can remove any of them.
        commands.add(new DedupDocByPVIDCommand());
        commands.add(new DedupDocCommand());
        return commands;
    }
}
