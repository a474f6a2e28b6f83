/*
 * Reorders the geocoded addresses in place by descending score, then by descending display score,
 * then by distance. When the request carries a location context, far-away results in the request's
 * country are preferred. isSkipped avoids the sort when there is no response, no list or fewer
 * than two entries. Collections.sort is stable, so pairs the comparator calls equal keep the order
 * they arrived in.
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

import java.util.Collections;
import java.util.Comparator;

public class Sort extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Threshold that splits near candidates from far ones; it is compared against getDistance, so
     * it shares that value's unit.
     */
    private static final double BOUNDARY_RADIUS_LIMIT = 100000;

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {
        return responseWrapper.getResponse() == null || responseWrapper.getResponse()
                .getAddresses() == null
                || responseWrapper.getResponse().getAddresses().size() < 2;
    }

    @Override
    protected void doExecute(final RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        Collections.sort(responseWrapper.getResponse().getAddresses(), new Comparator<GeoCodedAddress>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(GeoCodedAddress o1, GeoCodedAddress o2) {
                // Higher score first, then nearer; beyond the boundary radius the request's country wins
                if (o1.getScore() != null && o2.getScore() != null) {
                    int ret = Float.compare(o2.getScore().getFloatScore(), o1.getScore().getFloatScore());
                    if (ret != 0) {
                        return ret;
                    }
                }
                int ret = Float.compare(o2.getDisplayScore(), o1.getDisplayScore());
                if (ret != 0) {
                    return ret;
                }
                // Without a location context, distances are compared only when both are
                // non-negative. A negative distance on either side makes the pair tie, which
                // leaves their order to the stable sort.
                if (requestWrapper.getRequest().getLocationContext() == null) {
                    if (o1.getDistance() >= 0 && o2.getDistance() >= 0) {
                        return Double.compare(o1.getDistance(), o2.getDistance());
                    } else {
                        return 0;
                    }
                }

                if (o1.getDistance() <= BOUNDARY_RADIUS_LIMIT && o2.getDistance() <= BOUNDARY_RADIUS_LIMIT) {
                    return Double.compare(o1.getDistance(), o2.getDistance());
                } else if (o1.getDistance() > BOUNDARY_RADIUS_LIMIT && o2.getDistance() > BOUNDARY_RADIUS_LIMIT) {
                    // Country matching uses ==, so it relies on getAcCountry and getCountry
                    // returning the same instance for the same country. Two far entries both in
                    // that country are ordered by distance, one in it goes first, and neither in
                    // it is a tie.
                    if (requestWrapper.getRequest().getLocationContext().getAcCountry()
                            == o1.getAddress().getCountry()
                            && requestWrapper.getRequest().getLocationContext().getAcCountry()
                            == o2.getAddress().getCountry()) {
                        return Double.compare(o1.getDistance(), o2.getDistance());
                    } else if (requestWrapper.getRequest().getLocationContext().getAcCountry()
                            == o1.getAddress().getCountry()) {
                        return -1;
                    } else if (requestWrapper.getRequest().getLocationContext().getAcCountry()
                            == o2.getAddress().getCountry()) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else if (o1.getDistance() < BOUNDARY_RADIUS_LIMIT) {
                    return -1;
                } else if (o2.getDistance() < BOUNDARY_RADIUS_LIMIT) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }
}
