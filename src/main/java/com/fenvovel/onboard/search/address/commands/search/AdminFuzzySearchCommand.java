/*
 * Defines a fuzzy hierarchical address search step that runs only when nothing has been found yet
 * and the request does not ask for an exact match. Its sub-commands, passed to the CompoundCommand
 * superclass, are a QueryBuildCommand using AdminFuzzyQueryBuilder, the shared
 * DocumentSearchCommand instance, and an AddressBuildCommand labelled "ADDRESS_FUZZY".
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
import com.fenvovel.onboard.search.address.commands.querybuilder.AdminFuzzyQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Fuzzy search command for hierarchical addresses.
 *
 * @see AdminFuzzyQueryBuilder
 */
public class AdminFuzzySearchCommand extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    /**
     * Either condition alone skips the step. A null match type counts as not exact, so a request
     * with no addresses found and a null or non-Exact match type runs, while any request with at
     * least one address already found skips.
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

    public AdminFuzzySearchCommand() {
        super(createcommands());
    }

    /**
     * Static because super(...) calls it before the instance exists; steps are added in the order
     * query build, document search, address build.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new AdminFuzzyQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_FUZZY"));
        return commands;
    }
}
