/*
 * Runs the plain exact street search as a compound geocoding step: a StreetExactQueryBuilder
 * query, a document search, and address building labelled "ADDRESS_EXACT". It runs only while the
 * response has no addresses, and once any step has produced one this step is skipped.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

public class StreetExactSearchCommand
    extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{


    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        GeoCodingRequest geocodingRequest = requestWrapper.getRequest();

        // Only the response's address count decides: 0 addresses runs the step, while 1 or more
        // skips it, whatever the request holds.
        if (responseWrapper.getResponse().getAddresses().size() > 0) {
            return true;
        }

        return false;
    }

    public StreetExactSearchCommand()
    {
        super(createcommands());
    }

    /**
     * The chain is the same as StreetExactIgnoreDoorSearchCommand's, and the two differ only in
     * when they are skipped. A new list and new builders are made per instance, while
     * DocumentSearchCommand is shared through getInstance().
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new StreetExactQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        return commands;
    }
}
