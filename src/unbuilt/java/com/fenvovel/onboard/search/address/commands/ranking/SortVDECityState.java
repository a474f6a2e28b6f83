/*
 * Computes each address's distance from the VDE city center or, when there is none, from the
 * request anchor point, stores it on the address, then sorts the list in place. The ordering
 * groups addresses by address type, with the higher enum ordinal ahead, and orders each group
 * nearest first. The stored distances remain on the addresses for later commands. isSkipped stops
 * the work when there are fewer than two addresses.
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

public class SortVDECityState extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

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
            // Same choice of reference point as the distance sort: the context's city center takes
            // precedence over the anchor point.
            if (null != contextWrapper.getContext().getVdeCityCenter()) {
                distance = calculateDistance(contextWrapper.getContext().getVdeCityCenter(), address.getLocation());
            } else {
                distance = calculateDistance(requestWrapper.getRequest().getAnchorpoint(), address.getLocation());
            }
            address.setDistance(distance);
        }
        Collections.sort(responseWrapper.getResponse().getAddresses(), new Comparator<GeoCodedAddress>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(GeoCodedAddress o1, GeoCodedAddress o2) {
                // Higher address type ordinal first, then nearer
                if (o1.getAddressType() != o2.getAddressType()) {
                    // Subtracting ordinals gives a descending order: ordinals 3 and 1 yield 1 - 3
                    // = -2, so the type with ordinal 3 comes first. The != test works because enum
                    // constants are single instances.
                    return o2.getAddressType().ordinal() - o1.getAddressType().ordinal();
                } else {
                    return Double.compare(o1.getDistance(), o2.getDistance());
                }
            }
        });
    }

    /**
     * Thin wrapper over GisHelper.distance, identical to the one in the distance-only sort.
     */
    private double calculateDistance(GeoCode geocode1, GeoCode geocode2) {
        return GisHelper.distance(geocode1, geocode2);
    }
}
