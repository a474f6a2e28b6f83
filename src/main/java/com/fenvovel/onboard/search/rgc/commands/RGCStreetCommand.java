/*
 * Runs the street stage of reverse geocoding as one compound step: it builds a geohash query, runs
 * the search, then turns the matched street documents into addresses in the context. The three
 * sub-commands share state only through the request, context and response wrappers, so their order
 * is fixed.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

import java.util.ArrayList;
import java.util.List;

public class RGCStreetCommand extends CompoundCommand<RGCRequest, RGCContext, RGCResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                                ResponseWrapper<RGCResponse> responseWrapper) {
        // Skipped when the context's docs map already has street documents or the response already
        // carries an address, so a stage that has a result is not searched again.
        return (contextWrapper.getContext().getDocsMap() != null && !contextWrapper.getContext().getDocsMap().isEmpty()) ||
            responseWrapper.getResponse().getAddress() != null;
    }

    public RGCStreetCommand(){
        super(createCommands());
    }

    /**
     * Order matters: the query build step stores the query in the context before the search runs,
     * and the build step reads the context's docs map, so it comes last.
     */
    private static List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> createCommands() {
        List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> commands = new ArrayList<>();
        commands.add(new RGCStreetQueryBuildCommand());
        commands.add(new RGCSearchCommand());
        commands.add(new RGCStreetBuildCommand());
        return commands;
    }
}
