/*
 * Removes duplicate addresses from a city-intent geocoding response, keeping the first occurrence
 * of each address in the current list order. Two addresses count as duplicates when
 * AddressCommandUtil.sameAddress, given the request, says so. Because this keeps the first
 * occurrence, running it after a sort keeps the best-ranked copy.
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

public class VDEDeduplication extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    @Override
    protected boolean isSkipped(final RequestWrapper<GeoCodingRequest> requestWrapper,
                                final ContextWrapper<GeoCodingContext> contextWrapper,
                                final ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // Runs only for city-intent requests whose response has at least two addresses; any other
        // intent leaves the list as it is.
        return null == responseWrapper.getResponse() || null == responseWrapper.getResponse().getAddresses() || Intent.CITY != requestWrapper.getRequest().getIntent()||responseWrapper.getResponse().getAddresses().size() < 2;
    }

    @Override
    protected void doExecute(final RequestWrapper<GeoCodingRequest> requestWrapper,
                             final ContextWrapper<GeoCodingContext> contextWrapper,
                             final ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {

        GeoCodingResponse response = responseWrapper.getResponse();
        final List<GeoCodedAddress> newList = new ArrayList<>();
        Iterator<GeoCodedAddress> iterator = response.getAddresses().iterator();
        while (iterator.hasNext()){
            GeoCodedAddress geoCodedAddress = iterator.next();
            boolean isDuplication = false;
            // Each address is compared only with the ones already kept. For example, in [A, B, A2]
            // where A2 is the same as A, the result is [A, B].
            for (int i = 0; i < newList.size(); i++) {
                if (AddressCommandUtil.sameAddress(newList.get(i), geoCodedAddress,requestWrapper.getRequest())) {
                    // The duplicate is also removed from the response's current list, so that list
                    // and newList end up holding the same survivors.
                    iterator.remove();
                    isDuplication = true;
                    break;
                }
            }
            if(! isDuplication){
                newList.add(geoCodedAddress);
            }
        }


        // The response is given the new list of kept addresses, in their original relative order.
        response.setAddresses(newList);
    }

}
