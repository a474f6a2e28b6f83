/*
 * Narrows an address-info response to the addresses whose entity id equals the requested one. The
 * command is skipped with fewer than two addresses, so a single result is kept as it is. isSkipped
 * reads the address list without null checks, so a response with a list must exist by this point.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressInfoRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class FilterAddressInfoResultCommand extends
        SearchFlowCommand<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>
{

    @Override
    protected boolean isSkipped(RequestWrapper<AddressInfoRequest> request, ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response)
    {
        if (response.getResponse().getAddresses().size() < 2)
            return true;
        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<AddressInfoRequest> request, ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response) throws SearchFlowException
    {
        // keep only the addresses whose entity id matches the requested one
        List<GeoCodedAddress> newAdds = new ArrayList<GeoCodedAddress>();
        for (GeoCodedAddress address : response.getResponse().getAddresses())
        {
            // The request's entity id is the receiver of equals, so it must be non-null, while
            // addresses without an id simply fail to match.
            if (request.getRequest().getEntityId().equals(address.getEntityId()))
            {
                newAdds.add(address);
            }
        }

        // The list is replaced only when something matched. With 3 addresses and 1 match the
        // response keeps 1, and with no match all 3 stay.
        if (CollectionUtils.isNotEmpty(newAdds))
        {
            response.getResponse().setAddresses(newAdds);
        }

    }

}
