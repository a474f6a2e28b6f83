/*
 * Defines a hierarchical address search step that runs only while the response holds no addresses.
 * Its work is a fixed list of three sub-commands passed to the CompoundCommand superclass: a
 * QueryBuildCommand using AdminExactQueryBuilder, the shared DocumentSearchCommand instance, and
 * an AddressBuildCommand labelled "ADDRESS_EXACT".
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
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Exact search command for hierarchical addresses.
 *
 * @see AdminExactQueryBuilder
 */
public class AdminExactSearchCommand extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    /**
     * Looks only at the response: one or more addresses of any kind skip the step, and an empty
     * list lets it run whatever the request or context holds.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {

        //if addresses were already found, skip this search command.
        if (responseWrapper.getResponse().getAddresses().size() > 0)
            return true;
        else
            return false;
    }

    public AdminExactSearchCommand() {
        super(createcommands());
    }

    /**
     * Static so it can be called inside super(...) before the instance exists; ArrayList keeps
     * insertion order, so query build is first, document search second and address build last.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new AdminExactQueryBuilder()));
        // The same object returned by getInstance() is placed in every sibling command's list as
        // well.
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        return commands;
    }
}
