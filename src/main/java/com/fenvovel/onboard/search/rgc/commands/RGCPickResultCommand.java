/*
 * Chooses the final reverse-geocoding result from the candidate addresses in the context.
 * Candidates are sorted by distance, with a tie-break that favours addresses that have a door
 * value. The first candidate becomes the response address. If it is not a street or cross street,
 * its location is replaced with the request's search coordinates. Nothing happens when the
 * response already has an address or there are no candidates.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RGCPickResultCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>
{

    private static class QueryPointToAddressComparator implements Comparator<GeoCodedAddress>
    {
        @Override
        public int compare(GeoCodedAddress address1, GeoCodedAddress address2)
        {
            // Distances closer than 1 count as a tie for the door check. For example, at 10.2 and
            // 10.9 the one with a non-blank door sorts first even though it is farther. At 10.2
            // and 11.5 plain distance decides.
            if (Math.abs(address1.getDistance() - address2.getDistance()) < 1)
            {
                boolean b1 = StringUtils.isBlank(address1.getRichAddress().getDoor());
                boolean b2 = StringUtils.isBlank(address2.getRichAddress().getDoor());

                // XOR is true only when exactly one door is blank, and that one sorts after. If
                // both or neither are blank, order falls back to distance.
                if (b1 ^ b2)
                    return b1 ? 1 : -1;
            }
            return Double.compare(address1.getDistance(), address2.getDistance());
        }
    }


    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response)
    {
        return response.getResponse().getAddress() != null;
    }


    @Override
    protected void doExecute(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response)
            throws SearchFlowException
    {
        RGCResponse rgcResponse = response.getResponse();
        RGCRequest rgcRequest = request.getRequest();
        List<GeoCodedAddress> addressList = context.getContext().getAddressList();
        if (CollectionUtils.isNotEmpty(addressList))
        {
            // The list is sorted in place, so index 0 is the nearest candidate under the rule
            // above.
            Collections.sort(addressList, new QueryPointToAddressComparator());
            GeoCodedAddress address = addressList.get(0);
            // Only STREET and CROSS_STREET results keep their own location. A CITY entry, such as
            // one built by RGCCityStreetBuildCommand, reports the search latitude and longitude
            // instead.
            if (address.getAddressType() != AddressType.STREET && address.getAddressType() != AddressType.CROSS_STREET)
            {
                address.setLocation(new GeoCode(rgcRequest.getSearchLat(), rgcRequest.getSearchLon()));
            }
            rgcResponse.setAddress(address);
        }
    }

}
