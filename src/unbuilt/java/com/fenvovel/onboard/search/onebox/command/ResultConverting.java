/*
 * Turns the raw place or geocoder results in the response into onebox results, one wrapper per
 * item in the same order. Places win when both are present, and hasMore is copied from whichever
 * source is used. Because each result shares its index with its source item, Paginator can cut
 * both lists with one window.
 */
package com.fenvovel.onboard.search.onebox.command;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.OneboxResult;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.ArrayList;
import java.util.List;

public class ResultConverting extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {
        OneboxResponse onboxResponse = responseWrapper.getResponse();
        if (onboxResponse == null) {
            return;
        }
        // A list that is already set, even an empty one, is kept as is.
        if (onboxResponse.getOneboxResults() != null) {
            return;
        }

        PlaceSearchResponse placeSearchResponse = onboxResponse.getPlaceSearchResponse();

        // Only a non-empty poi list counts, so an empty place response falls through to the
        // geocoder.
        if (placeSearchResponse != null && placeSearchResponse.getPois() != null && !placeSearchResponse.getPois().isEmpty()) {
            //convert PlaceSearchResponse to OneboxResponse
            onboxResponse.setOneboxResults(convertPlaces(placeSearchResponse.getPois()));
            onboxResponse.setHasMore(placeSearchResponse.hasMore());
            return;
        }
        GeoCodingResponse geocoderResponse = onboxResponse.getGeocoderResponse();

        // When neither source has items, oneboxResults stays null and Paginator then leaves the
        // response unpaged.
        if (geocoderResponse != null && geocoderResponse.getAddresses() != null && !geocoderResponse.getAddresses().isEmpty()) {
            //convert GeocoderResponse to OneboxResponse
            onboxResponse.setOneboxResults(convertAddresses(geocoderResponse.getAddresses()));
            onboxResponse.setHasMore(geocoderResponse.isHasMore());
        }
    }


    /**
     * Returns a new list with one result per address in input order; an empty input gives an empty
     * list.
     */
    public static List<OneboxResult> convertAddresses(List<GeoCodedAddress> geoCodedAddresses) {
        List<OneboxResult> oneboxResults = new ArrayList<>();
        for (GeoCodedAddress address : geoCodedAddresses) {
            OneboxResult oneboxResult = createAddress(address);
            oneboxResults.add(oneboxResult);
        }

        return oneboxResults;
    }

    /**
     * The result holds only the address; its other fields are left as the no-argument constructor
     * set them.
     */
    public static OneboxResult createAddress(GeoCodedAddress address) {
        OneboxResult oneboxResult = new OneboxResult();
        oneboxResult.setAddress(address);
        return oneboxResult;
    }

    /**
     * Works like convertAddresses but wraps POIs, so the output length and order match the input.
     */
    public static List<OneboxResult> convertPlaces(List<POI> pois) {
        List<OneboxResult> oneboxResults = new ArrayList<>();
        for (POI poi : pois) {
            OneboxResult oneboxResult = createPOI(poi);
            oneboxResults.add(oneboxResult);
        }

        return oneboxResults;
    }

    /**
     * The result holds only the POI.
     */
    public static OneboxResult createPOI(POI poi) {
        OneboxResult oneboxResult = new OneboxResult();
        oneboxResult.setPoi(poi);
        return oneboxResult;
    }
}
