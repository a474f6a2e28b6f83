/*
 * Sets up a door-level chain: a query from ExactStreetInStateQueryBuilder inside DoorQueryWrapper,
 * the shared document search, and an address build labelled "ADDRESS_IN_STATE". isSkipped reads
 * the addresses already on the response. With none, it returns false. With some, it returns true
 * if HERE_ADDRESS_POINT is not among the requested data sources, or if any existing result has
 * policy "ADDRESS_EXACT" and a source equal to the ADDRESS_POINT enum name. In every other case it
 * returns false.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.ExactStreetInStateQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.door.DoorMatchResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class DoorStreetExactInStateSearchCommand
    extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper)
    {

        // This is the response list as it stands when the check runs, which may already hold
        // results.
        List<GeoCodedAddress> geoCodedAddresses = responseWrapper.getResponse().getAddresses();
        // CollectionUtils.isNotEmpty is false for both a null and an empty list, so either one
        // falls through to return false.
        if (CollectionUtils.isNotEmpty(geoCodedAddresses))
        {
            // When results exist and HERE_ADDRESS_POINT was not requested, the method skips
            // without looking at any result.
            if (!requestWrapper.getRequest().getAddressDataSources().contains(AddressDataSource.HERE_ADDRESS_POINT))
            {
                return true;
            }
            for (GeoCodedAddress resultAddress : geoCodedAddresses)
            {
                // Example: a result with policy "ADDRESS_EXACT" and source null does not match. A
                // result with source "ADDRESS_POINT" under policy "ADDRESS_PREFIX" does not match
                // either. Both parts must hold on the same result.
                if (resultAddress.getPolicy().equals("ADDRESS_EXACT")
                    && null != resultAddress.getSource()
                    && resultAddress.getSource().equals(DoorMatchResult.Source.ADDRESS_POINT.name()))
                {
                    // The first qualifying result ends the scan.
                    return true;
                }
            }
        }
        // The method also reaches this line when results exist but none qualifies, so the chain is
        // not skipped.
        return false;
    }

    public DoorStreetExactInStateSearchCommand()
    {
        super(createcommands());
    }

    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        commands.add(new QueryBuildCommand(new DoorQueryWrapper(new ExactStreetInStateQueryBuilder())));
        commands.add(DocumentSearchCommand.getInstance());
        // The "ADDRESS_IN_STATE" label sets these results apart from the "ADDRESS_EXACT" results
        // that the skip check looks for.
        commands.add(new AddressBuildCommand("ADDRESS_IN_STATE"));
        return commands;
    }
}
