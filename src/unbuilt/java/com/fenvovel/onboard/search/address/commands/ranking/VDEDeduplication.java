/*
 * Removes street duplicates from the results of a CITY-intent request, keeping for each street the
 * entry that appears earliest. Each address is tested with AddressCommandUtil.sameStreet against
 * every address kept so far, so the cost grows with the square of the list size. The incoming
 * order therefore decides which duplicate survives. isSkipped requires the CITY intent and at
 * least two addresses.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.commands.AddressCommandUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VDEDeduplication
        extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {
        if (responseWrapper.getResponse() == null || responseWrapper.getResponse().getAddresses() == null
                || Intent.CITY != requestWrapper.getRequest().getIntent()
                || responseWrapper.getResponse().getAddresses().size() < 2) {
            return true;
        }

        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        GeoCodingResponse response = responseWrapper.getResponse();
        List<GeoCodedAddress> nonDupAddrs = new ArrayList<GeoCodedAddress>();

        // Keep the first address of each street, drop later ones on the same street
        for (Iterator<GeoCodedAddress> iter = response.getAddresses().iterator(); iter.hasNext(); ) {
            boolean isDup = false;
            GeoCodedAddress addr = iter.next();

            // Only already-kept addresses are compared, so a dropped duplicate never causes later
            // entries to be dropped in turn.
            for (int i = 0; i < nonDupAddrs.size(); i++) {
                if (AddressCommandUtil.sameStreet(nonDupAddrs.get(i), addr, requestWrapper.getRequest())) {
                    // Removing through the iterator keeps the loop valid while it shrinks the
                    // response's own list. The list must support iterator removal, or this throws
                    // UnsupportedOperationException.
                    iter.remove();
                    isDup = true;
                    break;
                }
            }
            if (!isDup) {
                nonDupAddrs.add(addr);
            }
        }

        // The kept list, still in its original order, becomes the response's list.
        response.setAddresses(nonDupAddrs);
    }
}
