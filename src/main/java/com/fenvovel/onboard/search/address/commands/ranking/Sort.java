/*
 * Sorts the response addresses in place with one comparator: higher score first, then higher
 * display score, then a distance rule. With a location context and a non-empty street, the
 * distance rule groups addresses by a fixed radius and by the location context's AC country.
 * Otherwise it sorts by distance, with negative distances last. compareDistanceWithAdminInfo
 * breaks exact distance ties by postal code presence.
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

import org.apache.commons.lang.StringUtils;

public class Sort extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    /**
     * The radius that separates near addresses from far ones, in the same unit as GeoCodedAddress
     * distances.
     */
    private static final double BOUNDARY_RADIUS_LIMIT = 100_000.0;

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
        ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // Fewer than two addresses need no ordering.
        return responseWrapper.getResponse() == null
        || responseWrapper.getResponse().getAddresses() == null || responseWrapper.getResponse().getAddresses().size()<2;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
        ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
        throws SearchFlowException
    {
        Collections.sort(responseWrapper.getResponse().getAddresses(), new Comparator<GeoCodedAddress>() {
            @Override
            public int compare(GeoCodedAddress o1, GeoCodedAddress o2) {
                // Scores are compared only when both addresses have one. If either is missing, the
                // comparison falls through to display score.
                if(o1.getScore() != null && o2.getScore()!= null) {
                    int result = Float.compare(o2.getScore().getFloatScore(), o1.getScore().getFloatScore());
                    if (result != 0) {
                        return result;
                    }
                }
                int result = Float.compare(o2.getDisplayScore(), o1.getDisplayScore());
                if (result != 0) {
                    return result;
                }

                if(requestWrapper.getRequest().getLocationContext() != null
                    && !StringUtils.isEmpty(requestWrapper.getRequest().getAddress().getStreet())) {

                    // When both addresses are within the radius, they are ordered by distance.
                    if (o1.getDistance() <= BOUNDARY_RADIUS_LIMIT && o2.getDistance() <= BOUNDARY_RADIUS_LIMIT) {
                        return compareDistanceWithAdminInfo(o1, o2);
                    }

                    // When both are beyond the radius, an address in the AC country comes first.
                    // Two such addresses are ordered by distance, and two outside that country
                    // tie. Countries are compared with ==.
                    if (o1.getDistance() > BOUNDARY_RADIUS_LIMIT && o2.getDistance() > BOUNDARY_RADIUS_LIMIT) {
                        if (requestWrapper.getRequest().getLocationContext().getAcCountry() == o1.getAddress().getCountry() &&
                            requestWrapper.getRequest().getLocationContext().getAcCountry() == o2.getAddress().getCountry()) {
                            return compareDistanceWithAdminInfo(o1, o2);
                        } else if (requestWrapper.getRequest().getLocationContext().getAcCountry() == o1.getAddress().getCountry()) {
                            return -1;
                        } else if (requestWrapper.getRequest().getLocationContext().getAcCountry() == o2.getAddress().getCountry()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }

					// With one address inside the radius and one outside, the inside one sorts
					// first; for example, 50,000 sorts before 200,000.
					if (o1.getDistance() <= BOUNDARY_RADIUS_LIMIT) {
                        return -1;
					}

					if (o2.getDistance() <= BOUNDARY_RADIUS_LIMIT) {
                        return 1;
                    }

                    return 0;
                }else {

                    // Without location context or street, addresses with a negative distance go
                    // after the others and tie among themselves.
                    if (o1.getDistance() < 0 || o2.getDistance() < 0) {
                        if (o1.getDistance() < 0 && o2.getDistance() < 0) {
                            return 0;
                        }
                        return o1.getDistance() < 0 ? 1 : -1;
                    }
                    return compareDistanceWithAdminInfo(o1, o2);
                }
            }

            private int compareDistanceWithAdminInfo(GeoCodedAddress o1, GeoCodedAddress o2) {
                // Sorts by ascending distance. On an exact tie, o1 goes after o2 when o2 has a
                // postal code and o1 has none. Any other tie returns 0.
                int distanceCompareResult = Double.compare(o1.getDistance(), o2.getDistance());
                if (distanceCompareResult == 0) {
                    if (o2.getAddress() != null && o2.getAddress().getPostalcode() != null && o1.getAddress() != null && o1.getAddress()
                        .getPostalcode() == null) {
                        return 1;
                    }
                }
                return distanceCompareResult;
            }
        });
    }
}
