/*
 * Stamps every geocoded address with its distance from a reference point and then sorts the list
 * nearest first. The reference is the context's VDE city center when set, else the request's
 * anchor point, so the same request can rank differently depending on what earlier commands put in
 * the context. The written distance stays on each address, where later commands reading
 * getDistance will see it. The sort needs at least two entries, which isSkipped enforces.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.Collections;
import java.util.Comparator;

public class SortByDistance
        extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {
        if (responseWrapper.getResponse() == null || responseWrapper.getResponse().getAddresses() == null
                || responseWrapper.getResponse().getAddresses().size() < 2) {
            return true;
        }
        return false;
    }

    @Override
    protected void doExecute(final RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        for (GeoCodedAddress address : responseWrapper.getResponse().getAddresses()) {
            double distance = 0;
            // Measure from the VDE city center when known, otherwise from the request anchor
            if (null != contextWrapper.getContext().getVdeCityCenter()) {
                distance = calculateDistance(contextWrapper.getContext().getVdeCityCenter(), address.getLocation());
            } else {
                distance = calculateDistance(requestWrapper.getRequest().getAnchorpoint(), address.getLocation());
            }
            address.setDistance(distance);
        }
        // The sort must come after all distances are written, because the comparator reads only
        // the stored distance. Equal distances keep their incoming order, since Collections.sort
        // is stable.
        Collections.sort(responseWrapper.getResponse().getAddresses(), new Comparator<GeoCodedAddress>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(GeoCodedAddress o1, GeoCodedAddress o2) {
                return Double.compare(o1.getDistance(), o2.getDistance());
            }
        });
    }

    /**
     * Delegates to GisHelper.distance, so the unit of the result is whatever that helper returns.
     */
    private double calculateDistance(GeoCode geocode1, GeoCode geocode2) {
        return GisHelper.distance(geocode1, geocode2);
    }
}
