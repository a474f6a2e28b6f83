/*
 * Runs a street-body exact search through StreetBodyExactInNearbyAdminQueryBuilder when nothing
 * has been found and the match type is not Exact. Built addresses are labelled
 * "ADDRESS_NEARBY_CITY", and the skip rule matches PrefixPostalCodeSearchCommand's.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetBodyExactInNearbyAdminQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;

public class StreetBodyExactInNearbyAdminSearchCommand extends
        CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * True if the shared response already holds an address or the match type is Exact, with a null
     * match type treated as non-exact. Example: an empty response and a null match type give
     * false, so the search runs.
     */
    @Override protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {
        return responseWrapper.getResponse().getAddresses().size() > 0
                || (requestWrapper.getRequest().getMatchType() != null
                        && requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Exact);
    }

    public StreetBodyExactInNearbyAdminSearchCommand() {
        super(createcommands());
    }

    /**
     * Static for the super(...) call. Steps are added as query build, document search and address
     * build, and the document search comes from getInstance.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new StreetBodyExactInNearbyAdminQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_NEARBY_CITY"));
        return commands;
    }
}
