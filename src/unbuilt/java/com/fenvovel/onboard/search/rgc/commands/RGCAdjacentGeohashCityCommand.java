/*
 * Groups three steps that run as one compound command. The first builds a city query over geohash
 * cells around the search point, the second runs the city search, and the third picks a city
 * document and builds it into the context's address list. The whole group is skipped when the
 * context already has addresses or the response already has an address, so it acts only when
 * earlier steps found nothing.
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
 * description : in this compound command , search city in adjacent geohash 5 cells and find the
 * nearest city from the given lat lon
 */
public class RGCAdjacentGeohashCityCommand
        extends CompoundCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> request,
            ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response) {
        return !CollectionUtils.isEmpty(context.getContext().getAddressList()) ||
                response.getResponse().getAddress() != null;
    }

    /**
     * Each instance gets its own fresh list of step objects from createCommands.
     */
    public RGCAdjacentGeohashCityCommand() {
        super(createCommands());
    }


    /**
     * Order matters: the first step sets the query on the context, and the last step reads the
     * context's docs map, so the search step sits between them.
     */
    private static List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> createCommands() {
        List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> commands = new ArrayList<>();
        commands.add(new RGCAdjacentGeohashCityQueryBuildCommand());
        commands.add(new RGCCitySearchCommand());
        commands.add(new RGCCityBuildCommand());
        return commands;
    }

}
