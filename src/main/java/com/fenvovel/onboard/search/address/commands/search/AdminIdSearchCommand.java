/*
 * Builds a fixed three-step chain for the superclass: a query from AdminExactQueryBuilder wrapped
 * in IdQueryWrapper, the shared DocumentSearchCommand instance, then an address build labelled
 * "ADDRESS_EXACT". isSkipped looks only at the request address id. It returns true when that id is
 * null or empty, and false otherwise. Nothing in the request, context or response is changed by
 * the check.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.AdminExactQueryBuilder;
import com.fenvovel.onboard.search.address.commands.querybuilder.IdQueryWrapper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Admin id search command.
 */
public class AdminIdSearchCommand
    extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // StringUtils.isEmpty treats null and "" alike. An id of only spaces, such as " ", is not
        // empty, so it does not lead to a skip.
        if (StringUtils.isEmpty(requestWrapper.getRequest().getAddress().getId()))
        {
            return true;
        }
        return false;
    }

    public AdminIdSearchCommand()
    {
        // The list comes from a static method because the call to super must be the first
        // statement, so no instance state can be used to build it.
        super(createCommands());
    }

    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createCommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        // The order of the list is the order handed to the superclass: query building comes first,
        // then the document search, then the address build.
        commands.add(new QueryBuildCommand(new IdQueryWrapper(new AdminExactQueryBuilder())));
        commands.add(DocumentSearchCommand.getInstance());
        // This is the same literal that other commands' skip checks compare against
        // GeoCodedAddress.getPolicy().
        commands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        return commands;
    }

}
