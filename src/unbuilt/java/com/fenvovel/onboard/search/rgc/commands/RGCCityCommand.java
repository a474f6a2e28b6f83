/*
 * Runs the primary city lookup as one compound step: build a city query, search it, then build a
 * city address from the hits, in that order. It shares the search and build steps with
 * RGCAdjacentGeohashCityCommand and differs only in the first step's query builder.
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
 * Description: city command
 */
public class RGCCityCommand
        extends CompoundCommand<RGCRequest, RGCContext, RGCResponse> {

    /**
     * This uses the same skip rule as the adjacent-cell group. When both groups run in a flow,
     * whichever comes second does nothing once the first has filled the address list.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> request,
            ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response) {
        return !CollectionUtils.isEmpty(context.getContext().getAddressList()) ||
                response.getResponse().getAddress() != null;
    }

    public RGCCityCommand() {
        super(createCommands());
    }


    /**
     * Each call creates new step objects, so instances never share steps. The order matters
     * because the search needs the built query and the city build reads the search's docs map.
     */
    private static List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> createCommands() {
        List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> commands = new ArrayList<>();
        commands.add(new RGCCityQueryBuildCommand());
        commands.add(new RGCCitySearchCommand());
        commands.add(new RGCCityBuildCommand());
        return commands;
    }

}
