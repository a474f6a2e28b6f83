/*
 * Defines a door-level street search by exact match that runs only while the response has no
 * addresses. Its sub-commands, given to the CompoundCommand superclass, are a QueryBuildCommand
 * over a DoorQueryWrapper around StreetExactQueryBuilder, the shared DocumentSearchCommand, and an
 * AddressBuildCommand labelled "ADDRESS_EXACT". That is the same string
 * DoorStreetBodyExactSearchCommand and DoorStreetExactInStateSearchCommand compare against the
 * first address's policy.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.DoorQueryWrapper;
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * DoorStreetExactSearchCommand searches streets by exact match; it is skipped once addresses have been found.
 *
 * @see StreetExactQueryBuilder
 */
public class DoorStreetExactSearchCommand
        extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    /**
     * Only the response size matters: one or more addresses skip the step, and zero addresses let
     * it run regardless of match type or search context.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {

        //if addresses were already found, skip this search command.
        if (responseWrapper.getResponse().getAddresses().size() > 0)
            return true;
        else
            return false;
    }

    public DoorStreetExactSearchCommand() {
        super(createcommands());
    }

    /**
     * Static so super(...) can call it; the street builder is wrapped in DoorQueryWrapper, then
     * the steps are added in the order query build, document search, address build.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new DoorQueryWrapper(new StreetExactQueryBuilder())));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        return commands;
    }
}
