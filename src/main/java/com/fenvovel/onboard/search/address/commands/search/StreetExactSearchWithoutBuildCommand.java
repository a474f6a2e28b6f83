/*
 * Runs the exact street search with StreetExactQueryBuilder and a document search, like
 * StreetExactSearchCommand, but ends with AddressBuildWithoutDetailCommand instead of
 * AddressBuildCommand, still under the "ADDRESS_EXACT" label. It is skipped whenever the response
 * already holds at least one address.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

public class StreetExactSearchWithoutBuildCommand
    extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{


    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // No request or tag checks apply here: any non-empty address list skips the step, and an
        // empty one lets it run.
        if (responseWrapper.getResponse().getAddresses().size() > 0) {
            return true;
        }

        return false;
    }

    public StreetExactSearchWithoutBuildCommand()
    {
        super(createcommands());
    }

    /**
     * A fresh list is built per instance around the shared DocumentSearchCommand from
     * getInstance().
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new StreetExactQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        // Only this last command differs from StreetExactSearchCommand's chain, and the query and
        // the search are the same.
        commands.add(new AddressBuildWithoutDetailCommand("ADDRESS_EXACT"));
        return commands;
    }
}
