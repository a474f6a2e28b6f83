/*
 * Sets up a door-level street-body chain: a query from StreetBodyExactQueryBuilder inside
 * DoorQueryWrapper, the shared document search, and an address build labelled
 * "ADDRESS_BODY_EXACT". isSkipped returns true only when the response already holds a qualifying
 * result, as judged by checkResults. A null or empty list never causes a skip. What qualifies
 * depends on the requested data sources. Without HERE_ADDRESS_POINT, any "ADDRESS_EXACT" result
 * with a non-null source counts. With it, only "ADDRESS_EXACT" results whose source equals the
 * ADDRESS_POINT enum name count.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.DoorQueryWrapper;
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetBodyExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.door.DoorMatchResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class DoorStreetBodyExactSearchCommand
        extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) {

        List<GeoCodedAddress> geoCodedAddresses = responseWrapper.getResponse().getAddresses();

        // The && short-circuits, so checkResults is never called with a null or empty list.
        if (CollectionUtils.isNotEmpty(geoCodedAddresses) && checkResults(geoCodedAddresses, requestWrapper)) {
            return true;
        }
        return false;
    }

    /**
     * Results are scanned in list order, and the method returns true at the first one that
     * qualifies.
     */
    private boolean checkResults(List<GeoCodedAddress> addresses, RequestWrapper<GeoCodingRequest> requestWrapper) {

        for (GeoCodedAddress resultAddress : addresses) {
            // Results whose policy is not exact are ignored, whatever their source.
            if (!resultAddress.getPolicy().equals("ADDRESS_EXACT")) {
                continue;
            }
            // This test depends only on the request, so it gives the same answer for every result
            // in the loop.
            if (!requestWrapper.getRequest().getAddressDataSources()
                    .contains(AddressDataSource.HERE_ADDRESS_POINT)) {
                // Example: with HERE_ADDRESS_POINT absent, an "ADDRESS_EXACT" result with any
                // non-null source, not only "ADDRESS_POINT", qualifies.
                if (resultAddress.getSource() != null) {
                    return true;
                } else {
                    continue;
                }
            } else {
                // Example: with HERE_ADDRESS_POINT requested, an "ADDRESS_EXACT" result with
                // source "ADDRESS_POINT" qualifies. The same result with a null source or any
                // other source does not.
                if (resultAddress.getSource() != null && resultAddress.getSource()
                        .equals(DoorMatchResult.Source.ADDRESS_POINT.name())) {
                    return true;
                } else {
                    continue;
                }
            }
        }
        // If no result qualifies, the command is not skipped.
        return false;
    }

    public DoorStreetBodyExactSearchCommand() {
        super(createcommands());
    }

    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        commands.add(new QueryBuildCommand(new DoorQueryWrapper(new StreetBodyExactQueryBuilder())));
        commands.add(DocumentSearchCommand.getInstance());
        // The "ADDRESS_BODY_EXACT" label is not one of the policies that checkResults accepts.
        commands.add(new AddressBuildCommand("ADDRESS_BODY_EXACT"));
        return commands;
    }
}
