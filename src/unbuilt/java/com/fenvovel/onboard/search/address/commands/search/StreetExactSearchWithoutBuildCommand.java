/*
 * Pairs StreetDetectExactQueryBuilder with the shared document search and
 * AddressBuildWithoutDetailCommand, tagging results "ADDRESS_EXACT". That is the policy
 * StreetBodyExactSearchCommand and StreetDetectBodyExactSearchCommand check on the first result
 * when deciding whether to skip. Its own skip rule is the simplest of these commands: any address
 * already in the response.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildWithoutDetailCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetDetectExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches a street with an exact query and builds the found addresses without details.
 */
public class StreetExactSearchWithoutBuildCommand
        extends
        CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

    @Override
    protected boolean isSkipped(
            RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // An empty address list lets the step run. One or more addresses, from any earlier step
        // and with any policy, skip it.
        return (responseWrapper.getResponse().getAddresses().size() > 0);
    }

    public StreetExactSearchWithoutBuildCommand()
    {
        super(createcommands());
    }

    /**
     * A new list is built on each constructor call, in query, search, build order, and only the
     * document search stage comes from a shared accessor.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commandList = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        commandList.add(new QueryBuildCommand(new StreetDetectExactQueryBuilder()));
        commandList.add(DocumentSearchCommand.getInstance());
        commandList.add(new AddressBuildWithoutDetailCommand("ADDRESS_EXACT"));
        return commandList;
    }
}
