/*
 * Carries one tag candidate's geocoding and place-search request and response wrappers, together
 * with the precision, worst precision, importance and distance that ResponseHelper.createResult
 * derives from them. The defaults mean no result: both precisions and importance start at
 * NoResult, distance starts null, withinArea starts true and the search coordinates start at 0.0.
 * isPoi and isAddress classify the result from the wrapped responses. The deprecated publishers in
 * ResponseHelper read the wrappers back to copy a chosen result into the response.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import org.apache.commons.collections4.CollectionUtils;

public class Result {
    private RequestWrapper<GeoCodingRequest> geoCodingRequestWrapper;

    private ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper;

    private RequestWrapper<PlaceSearchRequest> placeRequestWrapper;

    private ResponseWrapper<PlaceSearchResponse> placeResponseWrapper;

    private TagCandidate tagCandidate;

    private Precision precision = Precision.NoResult;

    /**
     * Stays NoResult unless a setter replaces it; createResult leaves it there outside CN on its
     * brand-with-address path.
     */
    private Precision worstPrecision = Precision.NoResult;

    private Importance importance = Importance.NoResult;

    /**
     * Null until set; createResult sets it on every path that returns a Result.
     */
    private Distance distance;

    /**
     * Starts true, so a result counts as within the area unless a caller sets it to false.
     */
    private boolean withinArea = true;

    private double searchLat;

    private double searchLon;

    private STimer stimer;

    /**
     * True when the place search returned at least one POI, whatever the geocoder returned.
     */
    public boolean isPoi() {
        return ((placeResponseWrapper != null) && (placeResponseWrapper.getResponse() != null) && CollectionUtils.isNotEmpty(placeResponseWrapper
                .getResponse().getPois()));
    }

    /**
     * Requires at least one geocoded address and no place response wrapper at all. A result whose
     * place wrapper holds an empty POI list is therefore neither a POI nor an address result, and
     * one with both kinds of hits counts only as a POI.
     */
    public boolean isAddress() {
        return ((geocoderResponseWrapper != null) && (geocoderResponseWrapper.getResponse() != null)
                && CollectionUtils.isNotEmpty(geocoderResponseWrapper.getResponse().getAddresses()) && (placeResponseWrapper == null));
    }

    public RequestWrapper<GeoCodingRequest> getGeoCodingRequestWrapper() {
        return geoCodingRequestWrapper;
    }

    public void setGeoCodingRequestWrapper(RequestWrapper<GeoCodingRequest> geoCodingRequestWrapper) {
        this.geoCodingRequestWrapper = geoCodingRequestWrapper;
    }

    public ResponseWrapper<GeoCodingResponse> getGeocoderResponseWrapper() {
        return geocoderResponseWrapper;
    }

    public void setGeocoderResponseWrapper(ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper) {
        this.geocoderResponseWrapper = geocoderResponseWrapper;
    }

    public RequestWrapper<PlaceSearchRequest> getPlaceRequestWrapper() {
        return placeRequestWrapper;
    }

    public void setPlaceRequestWrapper(RequestWrapper<PlaceSearchRequest> placeRequestWrapper) {
        this.placeRequestWrapper = placeRequestWrapper;
    }

    public ResponseWrapper<PlaceSearchResponse> getPlaceResponseWrapper() {
        return placeResponseWrapper;
    }

    public void setPlaceResponseWrapper(ResponseWrapper<PlaceSearchResponse> placeResponseWrapper) {
        this.placeResponseWrapper = placeResponseWrapper;
    }

    public TagCandidate getTagCandidate() {
        return tagCandidate;
    }

    public void setTagCandidate(TagCandidate tagCandidate) {
        this.tagCandidate = tagCandidate;
    }

    public Precision getPrecision() {
        return precision;
    }

    public void setPrecision(Precision precision) {
        this.precision = precision;
    }

    public Precision getWorstPrecision() {
        return worstPrecision;
    }

    public void setWorstPrecision(Precision worstPrecision) {
        this.worstPrecision = worstPrecision;
    }

    public Importance getImportance() {
        return importance;
    }

    public void setImportance(Importance importance) {
        this.importance = importance;
    }

    public Distance getDistance() {
        return distance;
    }

    public void setDistance(Distance distance) {
        this.distance = distance;
    }

    public boolean isWithinArea() {
        return withinArea;
    }

    public void setWithinArea(boolean withinArea) {
        this.withinArea = withinArea;
    }

    public double getSearchLat() {
        return searchLat;
    }

    public void setSearchLat(double searchLat) {
        this.searchLat = searchLat;
    }

    public double getSearchLon() {
        return searchLon;
    }

    public void setSearchLon(double searchLon) {
        this.searchLon = searchLon;
    }

    public STimer getSTimer() {
        return stimer;
    }

    public void setSTimer(STimer stimer) {
        this.stimer = stimer;
    }
}
