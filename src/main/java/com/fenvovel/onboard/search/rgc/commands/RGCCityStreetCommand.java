/*
 * Runs three steps in order as one compound command: build the street query, run the search, then
 * build a city address from the first hit. RGCSearchCommand reads the query from the context and
 * stores the docs map that RGCCityStreetBuildCommand then reads. The whole group is skipped when
 * hits or a response address already exist.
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

public class RGCCityStreetCommand extends CompoundCommand<RGCRequest, RGCContext, RGCResponse>
{

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response)
    {
        // A null docs map counts as no hits. Either a non-empty map or an address already in the
        // response is enough to skip all three steps.
        return (context.getContext().getDocsMap() != null && !context.getContext().getDocsMap()
                .isEmpty()) || response.getResponse().getAddress() != null;
    }


    public RGCCityStreetCommand()
    {
        super(createCommands());
    }


    /**
     * This method is static because it is called inside the super constructor call, before the
     * instance exists.
     */
    private static List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> createCommands()
    {
        List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> commands = new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();
        commands.add(new RGCStreetQueryBuildCommand());
        commands.add(new RGCSearchCommand());
        commands.add(new RGCCityStreetBuildCommand());

        return commands;
    }
}
