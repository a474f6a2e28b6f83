/*
 * Runs a street-body exact search through StreetBodyExactQueryBuilder unless the first address
 * already in the response carries the "ADDRESS_EXACT" label. New results are built as
 * "ADDRESS_BODY_EXACT". The skip rule reads only the shared response, so addresses with other
 * labels do not prevent this search.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetBodyExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class StreetBodyExactSearchCommand extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Example: an empty address list gives false and the search runs, while a list whose first
     * entry is labelled "ADDRESS_EXACT" gives true whatever follows it. That first entry's policy
     * must be non-null, because equals is called on it.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {
        List<GeoCodedAddress> addresses = responseWrapper.getResponse().getAddresses();
        if (CollectionUtils.isNotEmpty(addresses) && addresses.get(0).getPolicy().equals("ADDRESS_EXACT")) {
            return true;
        }

        return false;
    }

    public StreetBodyExactSearchCommand() {
        super(createcommands());
    }

    /**
     * Static because it is evaluated inside super(...). The order is query build, document search,
     * then address build with AddressBuildCommand.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new StreetBodyExactQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_BODY_EXACT"));
        return commands;
    }
}
