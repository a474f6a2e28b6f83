/*
 * Runs a county fallback as one compound step made of three sub-commands that share the context.
 * RGCCountyQueryBuildCommand stores a query, RGCCitySearchCommand runs and clears it, and
 * RGCCityBuildCommand runs last. The whole group is skipped unless the context still needs a
 * result.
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

import org.apache.commons.collections4.CollectionUtils;

/**
 * Command handler for county search in reverse geocoder
 */
public class RGCCountyCommand extends CompoundCommand<RGCRequest, RGCContext, RGCResponse> {

    public RGCCountyCommand() {
        // The sub-command list comes from a static helper because nothing can run before super,
        // and each instance gets its own fresh list and commands.
        super(createCommands());
    }

    private static List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> createCommands() {
        List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> commands =
                new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();
        // The order is required: the search step does nothing without the query this step stores,
        // and the build step runs only after the search has filled the docs map.
        commands.add(new RGCCountyQueryBuildCommand());
        commands.add(new RGCCitySearchCommand());
        commands.add(new RGCCityBuildCommand());

        return commands;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper, ResponseWrapper<RGCResponse> responseWrapper) {

        // Runs only when the context reports nearby countries without an admin boundary, no
        // address has been found yet and the response holds none. Any one failing condition skips
        // all three sub-commands.
        return !contextWrapper.getContext().existNearByCountriesWithNoAdminBoundary() ||
                !CollectionUtils.isEmpty(contextWrapper.getContext().getAddressList()) ||
                responseWrapper.getResponse().getAddress() != null;
    }
}
