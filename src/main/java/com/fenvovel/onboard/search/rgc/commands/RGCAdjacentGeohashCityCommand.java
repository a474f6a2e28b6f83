/*
 * Groups the fallback that finds a city-level area around the search point. It builds a geohash
 * city query, runs a city search and builds the city result, with the three steps listed in that
 * order. The whole group is skipped when a specific query-identifier check holds, or when the
 * context reports no nearby countries lacking admin boundaries. It is also skipped once the
 * context holds addresses or the response already has an address.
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
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class RGCAdjacentGeohashCityCommand extends CompoundCommand<RGCRequest, RGCContext, RGCResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                                ResponseWrapper<RGCResponse> responseWrapper) {
        if (QueryIdentifierHelper.isFordCN()) {
            return true;
        }

        // The fallback only applies when some nearby country has no admin boundary.
        if (!contextWrapper.getContext().existNearByCountriesWithNoAdminBoundary()) {
            return true;
        }

        // The context's address list or the response's address means an earlier step already found
        // an answer, so the fallback is not needed; the response must be non-null here because it
        // is dereferenced.
        return !CollectionUtils.isEmpty(contextWrapper.getContext().getAddressList())
                || responseWrapper.getResponse().getAddress() != null;
    }

    public RGCAdjacentGeohashCityCommand() {
        super(createCommands());
    }

    private static List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> createCommands() {
        List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> commandList = new ArrayList<>();
        // The query-build step comes first because it is the step that stores the search query in
        // the context.
        commandList.add(new RGCAdjacentGeohashCityQueryBuildCommand());
        commandList.add(new RGCCitySearchCommand());
        commandList.add(new RGCCityBuildCommand());
        return commandList;
    }
}
