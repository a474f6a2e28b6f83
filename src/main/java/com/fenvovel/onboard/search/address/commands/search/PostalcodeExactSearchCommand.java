/*
 * Runs an exact postal code search only for ZIP requests that have no addresses yet. It chains a
 * PostalcodeExactQueryBuilder query, a document search, and an address build labelled
 * "ADDRESS_EXACT".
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
import com.fenvovel.onboard.search.address.commands.querybuilder.PostalcodeExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

public class PostalcodeExactSearchCommand extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Returns true when the shared response already holds at least one address or the request type
     * is anything other than ZIP. The request type must be non-null, because equals is called on
     * it. Example: a ZIP request with an empty address list gives false, so the search runs.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {
        return responseWrapper.getResponse().getAddresses().size() > 0
                || !requestWrapper.getRequest().getType().equals(GeoCodingRequest.SearchType.ZIP);
    }

    public PostalcodeExactSearchCommand() {
        super(createcommands());
    }

    /**
     * Static so it can be passed to super(...). The "ADDRESS_EXACT" label is the same string that
     * the street-body-exact commands compare with the first found address's policy.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new PostalcodeExactQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        return commands;
    }
}
