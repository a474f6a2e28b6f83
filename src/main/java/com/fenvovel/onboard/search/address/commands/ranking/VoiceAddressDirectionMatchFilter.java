/*
 * Filters an exact-match geocoding response down to the addresses whose street matches the street
 * in the request's standardized address. When the request also names a cross street, the address's
 * cross street must match too. A street matches when the candidate's name contains the input
 * street's name, or contains any street from the context's mapped addresses. Order is kept, and
 * the filtered list replaces the response's list even when it ends up empty.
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
import java.util.Locale;
import java.util.Map;

public class VoiceAddressDirectionMatchFilter extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // Runs only for exact match type requests that have at least one address.
        if (requestWrapper.getRequest().getMatchType() != OneboxRequest.MatchType.Exact || responseWrapper.getResponse() == null
                || responseWrapper.getResponse().getAddresses() == null || responseWrapper.getResponse().getAddresses().size() < 1) {
            return true;
        }

        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
                             ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        List<GeoCodedAddress> newAddress = new ArrayList<>();

        // Both streets come from the request's standardized address. Only a null cross street
        // relaxes the filter.
        Street inputStreet = requestWrapper.getRequest().getStdAddress().getStreet();
        Street inputXstreet = requestWrapper.getRequest().getStdAddress().getXstreet();

        for (GeoCodedAddress geoCodedAddress : responseWrapper.getResponse().getAddresses()) {
            // A null input street keeps only candidates that also have no street, because the
            // helper treats one null side as a mismatch.
            if (!isSameStreetTypeDir(contextWrapper.getContext(), inputStreet, geoCodedAddress.getAddress().getStreet(), false)) {
                continue;
            }

            // When the request has a cross street, a candidate without one is dropped.
            if (null != inputXstreet && !isSameStreetTypeDir(contextWrapper.getContext(), inputXstreet, geoCodedAddress.getAddress().getXstreet(), true)) {
                continue;
            }

            newAddress.add(geoCodedAddress);
        }
        responseWrapper.getResponse().setAddresses(newAddress);
    }

    /**
     * Tries three checks in order and returns true at the first success; every check tests whether
     * the target contains something, never whether it is equal.
     */
    private boolean isSameStreetTypeDir(GeoCodingContext context, Street inputStreet, Street target, boolean isXstreet) {
        if (null == inputStreet || null == target) {
            // Both null counts as a match; exactly one null does not.
            return null == inputStreet && null == target;
        }

        // check original name
        if (target.getOriginalName().toLowerCase(Locale.ROOT).contains(inputStreet.getOriginalName().toLowerCase(Locale.ROOT))) {
            return true;
        }

        // check compare string
        if (target.toCompareString().contains(inputStreet.toCompareString())) {
            return true;
        }

        // check mapped address
        if (context.getMappedAddress() != null && context.getMappedAddress().size() > 0) {
            for (Map.Entry<?, StdAddress> stdAddress : context.getMappedAddress().entrySet()) {
                if (isXstreet) {
                    Street mappedStreet = stdAddress.getValue().getXstreet();
                    if (mappedStreet != null && target.toCompareString().contains(mappedStreet.toCompareString())) {
                        return true;
                    }
                } else {
                    Street mappedStreet = stdAddress.getValue().getStreet();
                    if (mappedStreet != null && target.toCompareString().contains(mappedStreet.toCompareString())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


}
