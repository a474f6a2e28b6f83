/*
 * Runs a street-body exact search shaped by StreetBodyExactInCurrentCityQueryBuilder when the
 * request carries a location context and the first address found so far is not labelled
 * "ADDRESS_EXACT". Results are built under the "ADDRESS_BODY_EXACT" label.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetBodyExactInCurrentCityQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class StreetBodyExactInCurrentCitySearchCommand extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Two rules apply in order. The first found address can force an early skip, and the location
     * context decides every remaining case.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {
        List<GeoCodedAddress> addresses = responseWrapper.getResponse().getAddresses();
        // Only the first address is inspected, and its policy must be non-null since equals is
        // called on it. Example: a first result labelled "ADDRESS_BODY_EXACT" does not skip here.
        if (CollectionUtils.isNotEmpty(addresses) && addresses.get(0).getPolicy().equals("ADDRESS_EXACT")) {
            return true;
        }

        // With no location context the search is skipped. With one present and no "ADDRESS_EXACT"
        // first result it runs, including when the response is empty.
        return null == requestWrapper.getRequest().getLocationContext();
    }

    public StreetBodyExactInCurrentCitySearchCommand() {
        super(createcommands());
    }

    /**
     * Static so it can be passed to super(...). The list order is query build, document search,
     * address build.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new StreetBodyExactInCurrentCityQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_BODY_EXACT"));
        return commands;
    }
}
