/*
 * Reorders a geocoding response's addresses by distance, nearest first, after storing each
 * address's distance from a reference point on the address itself. The reference point is the VDE
 * city center held in the search context when one is set, and otherwise the request's anchor
 * point. Ties in distance are broken only for city-intent requests: an address whose city,
 * locality or county name equals the typed city comes before one that does not. All other ties
 * keep their incoming order.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;

import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

/**
 * sort the addresses by the distance to the Reference geo code
 */
public class SortByDistance extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * With no response, no address list or fewer than two addresses there is nothing to order, so
     * the command does not run.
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
            // The same reference point is used for every address in one run, so the distances are
            // comparable with each other.
            if (null != contextWrapper.getContext().getVdeCityCenter()) {
                distance = calculateDistance(contextWrapper.getContext().getVdeCityCenter(), geoCodedAddress.getLocation());
            } else {
                distance = calculateDistance(requestWrapper.getRequest().getAnchorpoint(), geoCodedAddress.getLocation());
            }
            // The distance is stored on the address so the comparator reads a precomputed value
            // instead of recomputing it on every comparison.
            geoCodedAddress.setDistance(distance);
        }

        // Collections.sort is stable, so addresses the comparator reports as equal keep their
        // relative order from the incoming list.
        Collections.sort(responseWrapper.getResponse().getAddresses(), new Comparator<GeoCodedAddress>() {
            @Override
            public int compare(GeoCodedAddress left, GeoCodedAddress right) {
                // Distances are compared for exact equality, so the tie-break below only applies
                // when two addresses are at exactly the same distance.
                if (left.getDistance() != right.getDistance()) {
                    return Double.compare(left.getDistance(), right.getDistance());
                } else {
                    //If user search city, if the distance the same, we should return exactly match address before salvage.
                    if (Intent.CITY.equals(requestWrapper.getRequest().getIntent())) {
                        // The city text comes from the request's free-form address, not from any
                        // matched result.
                        String inputCity = requestWrapper.getRequest().getAddress().getCity();
                        boolean isLeftExactMatch = isExactMatchInputCity(inputCity, left);
                        boolean isRightExactMatch = isExactMatchInputCity(inputCity, right);
                        // Both exact or both not exact count as equal, so their incoming order is
                        // kept.
                        if (isLeftExactMatch == isRightExactMatch) {
                            return 0;
                        } else {
                            // Example: at equal distance, a left address whose city matches the
                            // input and a right one that does not gives -1, so the exact match is
                            // placed first.
                            return isLeftExactMatch ? -1 : 1;
                        }
                    }

                    return 0;
                }
            }
        });
    }

    /**
     * Returns true when the input city equals, ignoring case, the original name of any of the
     * candidate's city, locality or county components that the country's VDE query types list; a
     * blank input never matches.
     */
    private boolean isExactMatchInputCity(String inputCity, GeoCodedAddress address) {
        if (StringUtils.isBlank(inputCity)) {
            return false;
        }

        // The list of components to test depends on the candidate address's own country, so two
        // candidates in one response may be tested against different fields.
        for (AddressSchema schema : GeocodingConfigHelper.getVDECityQueryTypes(address.getAddress().getCountry())) {
            // If a component is absent, calling getOriginalName on it throws; the exception is
            // caught here and the loop moves on to the next query type.
            try {
                // Query types other than city, locality and county are not handled by this switch
                // and never produce a match.
                switch (schema) {
                    case STR_TYPE_CITY:
                        if (inputCity.equalsIgnoreCase(address.getAddress().getCity().getOriginalName())) {
                            return true;
                        }
                        break;
                    case STR_TYPE_LOCALITY:
                        if (inputCity.equalsIgnoreCase(address.getAddress().getLocality().getOriginalName())) {
                            return true;
                        }
                        break;
                    case STR_TYPE_COUNTY:
                        if (inputCity.equalsIgnoreCase(address.getAddress().getCounty().getOriginalName())) {
                            return true;
                        }
                        break;
                }
            }catch (Exception e){
                //do nothing here.
            }
        }

        return false;
    }

    /**
     * Delegates to GisHelper, so the unit of the stored distance is whatever GisHelper.distance
     * returns.
     */
    private double calculateDistance(GeoCode anchorpoint, GeoCode geoCode) {
        return GisHelper.distance(anchorpoint, geoCode);
    }
}
