/*
 * Defines a prefix hierarchical address search step that runs only when the response has no
 * addresses and the request's match type is not Exact. Its sub-commands, handed to the
 * CompoundCommand superclass, are a QueryBuildCommand using AdminPrefixQueryBuilder, the shared
 * DocumentSearchCommand instance, and an AddressBuildCommand labelled "ADDRESS_PREFIX".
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
import com.fenvovel.onboard.search.address.commands.querybuilder.AdminPrefixQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Prefix search command for hierarchical addresses.
 *
 * @see AdminPrefixQueryBuilder
 */
public class AdminPrefixSearchCommand extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    /**
     * Example: addresses empty and match type null gives false, so the step runs; addresses empty
     * and match type Exact gives true; one address found gives true whatever the match type.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {

        //if addresses were already found or an exact match is requested, skip this search command
        if (responseWrapper.getResponse().getAddresses().size() > 0 ||
                (requestWrapper.getRequest().getMatchType() != null &&
                        requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Exact))
            return true;
        else
            return false;
    }

    public AdminPrefixSearchCommand() {
        super(createcommands());
    }

    /**
     * Static so it can run inside super(...); the list keeps the order query build, document
     * search, address build.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new AdminPrefixQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_PREFIX"));
        return commands;
    }
}
