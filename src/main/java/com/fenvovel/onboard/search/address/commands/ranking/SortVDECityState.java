/*
 * Orders a geocoding response's addresses so that salvage results (salvage city or salvage
 * locality) come last. Ahead of them, non-salvage addresses are grouped by address type, with
 * higher enum ordinals first, and addresses with no type go after all typed ones. Within a group,
 * addresses are ordered by distance from a reference point. Distances are first computed and
 * stored on each address: from the context's VDE city center when it is set, otherwise from the
 * request's anchor point.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.Collections;
import java.util.Comparator;

/**
 * sort the addresses with salvage ones last, then by address type and the distance to the Reference geo code
 */
public class SortVDECityState extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Fewer than two addresses, or no response or no list, means there is nothing to reorder.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {
        return responseWrapper.getResponse() == null || responseWrapper.getResponse().getAddresses()== null || responseWrapper.getResponse().getAddresses().size() < 2 ;

    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
                             ContextWrapper<GeoCodingContext> contextWrapper,
                             ResponseWrapper<GeoCodingResponse> responseWrapper)
            throws SearchFlowException {
        for (GeoCodedAddress geoCodedAddress : responseWrapper.getResponse().getAddresses()) {
            double distance;
            // The reference point is picked the same way for every address, so all stored
            // distances share one origin.
            if (null != contextWrapper.getContext().getVdeCityCenter()) {
                distance = calculateDistance(contextWrapper.getContext().getVdeCityCenter(), geoCodedAddress.getLocation());
            } else {
                distance = calculateDistance(requestWrapper.getRequest().getAnchorpoint(), geoCodedAddress.getLocation());
            }
            geoCodedAddress.setDistance(distance);
        }

        Collections.sort(responseWrapper.getResponse().getAddresses(), new Comparator<GeoCodedAddress>() {
            @Override
            public int compare(GeoCodedAddress left, GeoCodedAddress right) {
                // push salvage address to the bottom of list
                if (isSalvage(right) || isSalvage(left)) {
                    // Exactly one side is salvage here: if right is not salvage, left is, so left
                    // sorts after (1), and the reverse gives -1.
                    if (!isSalvage(right)) {
                        return 1;
                    } else if (!isSalvage(left)) {
                        return -1;
                    } else {
                        // Two salvage addresses are ordered only by distance, whichever salvage
                        // type each has.
                        return Double.compare(left.getDistance(), right.getDistance());
                    }
                }

                // Past the salvage check, both sides are non-salvage, and an untyped address
                // counts as non-salvage.
                if (left.getAddressType() != right.getAddressType()) {
                    // An address without a type sorts after typed non-salvage addresses.
                    if (left.getAddressType() == null) {
                        return 1;
                    } else if (right.getAddressType() == null) {
                        return -1;
                    }
                    // Higher ordinals sort first: if left has ordinal 3 and right has ordinal 1,
                    // the result is 1 - 3 = -2, so left comes before right.
                    return right.getAddressType().ordinal() - left.getAddressType().ordinal();
                }
                // Same address type (including both untyped) falls back to nearest first.
                return Double.compare(left.getDistance(), right.getDistance());
            }
        });
    }


    private double calculateDistance(GeoCode anchorpoint, GeoCode geoCode) {
        return GisHelper.distance(anchorpoint, geoCode);
    }

    /**
     * A null address or an address with no type is treated as not salvage, which sends untyped
     * addresses to the type rule in the comparator.
     */
    private static boolean isSalvage(GeoCodedAddress address) {
        if (address == null || address.getAddressType() == null) {
            return false;
        }

        if (address.getAddressType() == AddressType.SALVAGE_CITY
                || address.getAddressType() == AddressType.SALVAGE_LOCALITY) {
            return true;
        }

        return false;
    }
}
