/*
 * Keeps only those geocoded addresses of an exact-match request whose street matches the request,
 * and whose cross street matches too when the standardized request has one. doExecute reads both
 * streets from the standardized address once, tests each candidate through isSameStreetTypeDir,
 * and replaces the response's list with the survivors in order. isSameStreetTypeDir tries three
 * tests in turn, and the mapped addresses in the context give a request extra chances to match.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VoiceAddressDirectionMatchFilter
        extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {
        if (requestWrapper.getRequest().getMatchType() != OneboxRequest.MatchType.Exact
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
        Street reqStreet = requestWrapper.getRequest().getStdAddress().getStreet();
        Street reqXstreet = requestWrapper.getRequest().getStdAddress().getXstreet();
        for (GeoCodedAddress addr : responseWrapper.getResponse().getAddresses()) {
            // The street test runs even when the request has no street, in which case only
            // candidates that also have no street are kept.
            if (!isSameStreetTypeDir(contextWrapper.getContext(), reqStreet, addr.getAddress().getStreet(), false)) {
                continue;
            }
            // Cross streets are checked only when the request names one; otherwise a candidate's
            // cross street is ignored.
            if (null != reqXstreet && !isSameStreetTypeDir(contextWrapper.getContext(), reqXstreet,
                    addr.getAddress().getXstreet(), true)) {
                continue;
            }
            addresses.add(addr);
        }
        responseWrapper.getResponse().setAddresses(addresses);
    }

    /**
     * Returns true when both streets are present and one containment test succeeds, true when both
     * are absent, and false when exactly one is absent.
     */
    private boolean isSameStreetTypeDir(GeoCodingContext context, Street streetFromReq, Street addrStreet,
            boolean isXStreet) {
        if (null != streetFromReq && null != addrStreet) {
            // Containment is one-way: the candidate name must contain the request name. So a
            // request of main keeps North Main St, while a longer request is not matched by a
            // shorter candidate.
            if (addrStreet.getOriginalName().toLowerCase().contains(streetFromReq.getOriginalName().toLowerCase())) {
                return true;
            }

            // The candidate's compare string is computed once and reused by the mapped-address
            // checks below.
            String canonicalNameWoStreetTD = addrStreet.toCompareString();
            if (canonicalNameWoStreetTD.contains(streetFromReq.toCompareString())) {
                return true;
            }

            // Also accept a match against any of the mapped request addresses
            if (context.getMappedAddress() != null && context.getMappedAddress().size() > 0) {
                for (Map.Entry<String, StdAddress> entry : context.getMappedAddress().entrySet()) {
                    // isXStreet picks which field of each mapped address is compared, so a
                    // cross-street check never matches against a mapped main street. Map keys are
                    // not used.
                    if (isXStreet) {
                        if (null != entry.getValue().getXstreet()
                                && canonicalNameWoStreetTD.contains(entry.getValue().getXstreet().toCompareString())) {
                            return true;
                        }
                    } else {
                        if (null != entry.getValue().getStreet()
                                && canonicalNameWoStreetTD.contains(entry.getValue().getStreet().toCompareString())) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        if (null == streetFromReq && null == addrStreet) {
            return true;
        }

        return false;
    }
}
