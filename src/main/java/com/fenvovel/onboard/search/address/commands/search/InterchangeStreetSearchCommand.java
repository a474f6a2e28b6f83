/*
 * Runs an interchange chain only while the response has no addresses: a query from
 * InterchangeQueryBuild, the shared document search, and an address build labelled
 * "ADDRESS_EXACT". Before it returns false, isSkipped clears the street on the request. The raw
 * address gets an empty string and the standardized address gets null. Because this happens inside
 * the check, the change stays on the request for everything that reads it afterwards.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.InterchangeQueryBuild;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Interchange Street Search Command.
 */
public class InterchangeStreetSearchCommand
    extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

    public InterchangeStreetSearchCommand() {
        super(createcommands());
    }
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // A size below 1 means empty. getAddresses() is used directly, so the response must supply
        // a non-null list here.
        if (responseWrapper.getResponse().getAddresses().size() < 1)
        {
            // This change is made only when the command will not be skipped. When results already
            // exist, the request is left as it was.
            requestWrapper.getRequest().getAddress().setStreet("");
            // The raw street becomes "" and the standardized street becomes null.
            // StringUtils.isEmpty counts both as absent.
            requestWrapper.getRequest().getStdAddress().setStreet(null);
            return false;
        }
        // Any existing result causes a skip, with no change to the request.
        return true;
    }

    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        commands.add(new QueryBuildCommand(new InterchangeQueryBuild()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        return commands;
    }
}
