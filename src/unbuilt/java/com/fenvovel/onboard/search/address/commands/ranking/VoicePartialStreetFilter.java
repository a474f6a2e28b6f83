/*
 * Keeps only the geocoded addresses whose street name contains the street text of a partial-match
 * request, ignoring case. isSkipped runs the filter only for the Partial match type with at least
 * one candidate. Survivors keep their order and replace the response's list, which can end up
 * empty.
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

public class VoicePartialStreetFilter
        extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {
        if (requestWrapper.getRequest().getMatchType() != OneboxRequest.MatchType.Partial
                || responseWrapper.getResponse() == null
                || responseWrapper.getResponse().getAddresses() == null
                || responseWrapper.getResponse().getAddresses().size() < 1) {
            return true;
        }
        return false;
    }

    @Override
    protected void doExecute(final RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        List<GeoCodedAddress> addresses = new ArrayList<GeoCodedAddress>();
        // The request street is a plain string here and is lowercased once, outside the loop. An
        // empty string is contained in every name, so it keeps every candidate that has a street.
        String requestStreet = requestWrapper.getRequest().getAddress().getStreet().toLowerCase();
        for (GeoCodedAddress addr : responseWrapper.getResponse().getAddresses()) {
            // Candidates with no street are dropped. For example, a request of Oak keeps Oak Ridge
            // Rd because oak ridge rd contains oak.
            if (addr.getAddress().getStreet() != null
                    && addr.getAddress().getStreet().getOriginalName().toLowerCase().contains(requestStreet)) {
                addresses.add(addr);
            }
        }
        responseWrapper.getResponse().setAddresses(addresses);
    }
}
