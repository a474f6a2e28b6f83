/*
 * For partial match type requests, keeps only the geocoded addresses whose street original name
 * contains the request's free-form street text, ignoring case. Order is kept, and the filtered
 * list, possibly empty, replaces the response's addresses.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VoicePartialStreetFilter extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {

        // Runs only for partial match type requests whose response has at least one address.
        if (requestWrapper.getRequest().getMatchType() != OneboxRequest.MatchType.Partial || responseWrapper.getResponse() == null
                || responseWrapper.getResponse().getAddresses() == null || responseWrapper.getResponse().getAddresses().size() < 1) {
            return true;
        }

        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
                             ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        List<GeoCodedAddress> newAddress = new ArrayList<>();

        // The input street is lowercased once with Locale.ROOT so the case folding does not depend
        // on the default locale.
        String inputStreet = requestWrapper.getRequest().getAddress().getStreet().toLowerCase(Locale.ROOT);
        for (GeoCodedAddress geoCodedAddress : responseWrapper.getResponse().getAddresses()) {
            // Substring test: input "oak" keeps "Oakwood Ave" and "Old Oak Rd" but drops "Elm St".
            if (geoCodedAddress.getAddress().getStreet().getOriginalName().toLowerCase(Locale.ROOT).contains(inputStreet)) {
                newAddress.add(geoCodedAddress);
            }
        }

        // The response list is replaced even when no address passed, so later commands can see an
        // empty list.
        responseWrapper.getResponse().setAddresses(newAddress);
    }
}
