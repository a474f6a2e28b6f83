/*
 * Runs a postal-code prefix search when nothing has been found yet and the request does not ask
 * for an exact match. It chains a PrefixPostalCodeQueryBuilder query, a document search, and an
 * address build labelled "ADDRESS_PREFIX".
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
import com.fenvovel.onboard.search.address.commands.querybuilder.PrefixPostalCodeQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;

public class PrefixPostalCodeSearchCommand extends
        CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * True when any address is already present or the match type is Exact. A null match type
     * counts as non-exact: a request with no match type and zero addresses gives false, so the
     * search runs.
     */
    @Override protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {
        return responseWrapper.getResponse().getAddresses().size() > 0
                || (requestWrapper.getRequest().getMatchType() != null
                        && requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Exact);
    }

    public PrefixPostalCodeSearchCommand() {
        super(createcommands());
    }

    /**
     * Static so it can be passed to super(...). Steps are added as query build, then document
     * search, then address build.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new PrefixPostalCodeQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_PREFIX"));
        return commands;
    }
}
