/*
 * Turns the geocoding and place-search outcomes for one tag candidate into a scored Result, and
 * copies their hits into a OneboxResponse. createResult checks that at least one side returned
 * items. It then chooses whether precision, worst precision, importance and distance come from the
 * POIs or from the geocoded addresses, using the precision, importance and distance helpers below.
 * The add methods append converted hits to the response's result list, record the tag candidate
 * and raise the has-more flag. The deprecated set methods copy a chosen Result's response, search
 * point, request and debug text into the response and context. Several steps behave differently
 * when the current region is CN.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.ResultConverting;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class ResponseHelper {
    /**
     * whether there is some address info in query, but no results from geo coding
     */
    public static boolean noMatchFoundFromAddress(TagCandidate tagCandidate, ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper) {

        // A query with no address tag had nothing to geocode, so it never counts as a failed
        // address match.
        if (tagCandidate.isAddressEmpty()) {
            return false;
        }
        // A null wrapper or a null response falls through to true, the same as an empty address
        // list.
        if ((geocoderResponseWrapper != null) && (geocoderResponseWrapper.getResponse() != null)) {
            if (!CollectionUtils.isEmpty(geocoderResponseWrapper.getResponse().getAddresses())) {
                return false;
            }
        }

        return true;

    }
    /**
     * Returns null when tagCandidate is null, or when neither the geocoder nor the place search
     * returned at least one item with its request wrapper present. Otherwise every wrapper is
     * stored as given, null ones included, and the four metrics are filled in.
     */
    public static Result createResult(RequestWrapper<GeoCodingRequest> geoCodingRequestWrapper,
                                      ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper,
                                      RequestWrapper<PlaceSearchRequest> placeRequestWrapper,
                                      ResponseWrapper<PlaceSearchResponse> placeResponseWrapper, TagCandidate tagCandidate) {
        if (tagCandidate == null) {
            return null;
        }
        // a result needs at least some addresses or some POIs
        if (!(((geoCodingRequestWrapper != null) && (geocoderResponseWrapper != null) && (geocoderResponseWrapper.getResponse() != null)
              && (geocoderResponseWrapper.getResponse().getAddresses() != null) && !geocoderResponseWrapper.getResponse().getAddresses().isEmpty())
              || ((placeRequestWrapper != null) && (placeResponseWrapper != null) && (placeResponseWrapper.getResponse() != null)
              && (placeResponseWrapper.getResponse().getPois() != null) && !placeResponseWrapper.getResponse().getPois().isEmpty()))) {
            return null;
        }
        Result result = new Result();
        result.setGeocoderResponseWrapper(geocoderResponseWrapper);
        result.setGeoCodingRequestWrapper(geoCodingRequestWrapper);
        result.setPlaceRequestWrapper(placeRequestWrapper);
        result.setPlaceResponseWrapper(placeResponseWrapper);
        result.setTagCandidate(tagCandidate);

        // POI metrics are used only with a non-empty brand, a place request and a non-empty POI
        // list. Otherwise, even if POIs were found, every metric comes from the geocoder and may
        // be NoResult when it found nothing.
        if (!tagCandidate.isBrandEmpty() && (placeRequestWrapper != null) && (placeRequestWrapper.getRequest() != null)
            && (placeResponseWrapper != null) && (placeResponseWrapper.getResponse() != null)
            && (placeResponseWrapper.getResponse().getPois() != null) && !placeResponseWrapper.getResponse().getPois().isEmpty()) {
            // Address precision is mixed in only when all of these hold: the query also has an
            // address, the brand is not tied to a country, and the place search was not already
            // filtered by address. In CN the query must also either have a street or have no admin
            // part.
            if (!tagCandidate.isAddressEmpty() && !tagCandidate.isBrandWithCountry()
                && ((placeRequestWrapper == null) || (placeRequestWrapper.getRequest() == null) || !placeRequestWrapper.getRequest().isFilteredByAddress())
                && (!Region.getCurrentRegion().equals(Region.CN) || !tagCandidate.isStreetEmpty() || tagCandidate.isAdminEmpty())) {
                // brand with address: combine the address precision with the place precision
                Precision placePrecision = getPlacePrecision(placeResponseWrapper.getResponse());
                // getOverallPrecision keeps whichever of the two values is not better, so the
                // combined precision is never better than either the address precision or the
                // place precision.
                result.setPrecision(getOverallPrecision(getAddrPrecision(geoCodingRequestWrapper, geocoderResponseWrapper), placePrecision));
                // Outside CN this path leaves the worst precision at the Result default of
                // NoResult.
                if (Region.getCurrentRegion() == Region.CN) {
                    result.setWorstPrecision(getPlaceWorstPrecision(placeResponseWrapper.getResponse()));
                }
                result.setImportance(getPlaceImportance(placeResponseWrapper));
                result.setDistance(getPOIDistance(placeResponseWrapper.getResponse()));
            } else {
                // 否则使用place搜索的importance和precision
                result.setPrecision(getPlacePrecision(placeResponseWrapper.getResponse()));
                // Unlike the branch above, this path sets the worst precision in every region.
                result.setWorstPrecision(getPlaceWorstPrecision(placeResponseWrapper.getResponse()));
                result.setImportance(getPlaceImportance(placeResponseWrapper));
                result.setDistance(getPOIDistance(placeResponseWrapper.getResponse()));
            }
        } else {
            // Either wrapper may be null on this path, so the raw request and response are
            // unwrapped with null checks before the unwrapped overloads are called.
            GeoCodingRequest geoRequest = (geoCodingRequestWrapper == null) ? null : geoCodingRequestWrapper.getRequest();
            GeoCodingResponse geoResponse = (geocoderResponseWrapper == null) ? null : geocoderResponseWrapper.getResponse();
            result.setPrecision(getAddrPrecision(geoRequest, geoResponse));
            result.setWorstPrecision(getAddressWorstPrecision(geoRequest, geoResponse));
            result.setImportance(getAddressImportance(geocoderResponseWrapper));
            result.setDistance(getAddressDistance(geoResponse));
        }

        return result;
    }

    /**
     * Scans every POI and keeps the Distance that orders lowest by compareTo, starting from
     * NoResult. A POI's value replaces the running result only when it sorts before it.
     */
    private static Distance getPOIDistance(PlaceSearchResponse placeResponse) {
        if ((placeResponse == null) || (placeResponse.getPois() == null) || placeResponse.getPois().isEmpty()) {
            return Distance.NoResult;
        }
        Distance res = Distance.NoResult;
        for (POI poi : placeResponse.getPois()) {
            // Every POI is scored with the flag false, the same flag getAddressDistance uses for
            // street and cross-street addresses.
            Distance poiDistance = DistanceScorer.getInstance().getDistance(poi.getDistance4Ranking(), false);
            if (poiDistance.compareTo(res) < 0) {
                res = poiDistance;
            }
        }

        return res;
    }

    /**
     * Only the first address decides the distance; the rest of the list is ignored.
     */
    public static Distance getAddressDistance(GeoCodingResponse geoCodingResponse) {
        if ((geoCodingResponse == null) || (geoCodingResponse.getAddresses() == null) || geoCodingResponse.getAddresses().isEmpty()) {
            return Distance.NoResult;
        }
        Distance res = Distance.NoResult;
        GeoCodedAddress addr = geoCodingResponse.getAddresses().get(0);
        AddressType atype = addr.getAddressType();
        // An UNKNOWN address type yields NoResult without asking the scorer.
        if (AddressType.UNKNOWN.equals(atype)) {
            return Distance.NoResult;
        }
        // Street and cross-street addresses are scored with the flag false; every other known type
        // is scored with true.
        if (AddressType.CROSS_STREET.equals(atype) || AddressType.STREET.equals(atype)) {
            res = DistanceScorer.getInstance().getDistance(addr.getDistance(), false);
        } else {
            res = DistanceScorer.getInstance().getDistance(addr.getDistance(), true);
        }

        return res;
    }
    
    
    /**
     * Returns NoResult for a null response wrapper; otherwise it unwraps both wrappers and
     * delegates to the public overload.
     */
    private static Precision getAddrPrecision(RequestWrapper<GeoCodingRequest> geoCodingRequestWrapper,
                                              ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper) {
        if (geocoderResponseWrapper == null) {
            return Precision.NoResult;
        }
        return getAddrPrecision(geoCodingRequestWrapper.getRequest(), geocoderResponseWrapper.getResponse());
    }

    /**
     * Two nulls give NoResult, and one null gives the other value. Otherwise the value that is not
     * better is returned; when p1 is not better than p2, for example when they are equal, p1 is
     * returned.
     */
    public static Precision getOverallPrecision(Precision p1, Precision p2) {

        if ((p1 == null) && (p2 == null)) {
            return Precision.NoResult;
        }
        if (p1 == null) {
            return p2;
        }
        if (p2 == null) {
            return p1;
        }
        return p1.better(p2) ? p2 : p1;
    }

    /**
     * Importance comes from the first POI only, and is NoResult when the response or its list is
     * absent or empty.
     */
    private static Importance getPlaceImportance(ResponseWrapper<PlaceSearchResponse> placeResponseWrapper) {
        Importance res = Importance.NoResult;
        if ((placeResponseWrapper != null) && (placeResponseWrapper.getResponse() != null) && (placeResponseWrapper.getResponse().getPois() != null)
            && !placeResponseWrapper.getResponse().getPois().isEmpty()) {
            res = placeResponseWrapper.getResponse().getPois().get(0).getQuantizedImportance();
        }

        return res;
    }

    /**
     * Mirrors getPlaceImportance: returns the first address's importance, or NoResult.
     */
    public static Importance getAddressImportance(ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper) {
        Importance res = Importance.NoResult;
        if ((geocoderResponseWrapper != null) && (geocoderResponseWrapper.getResponse() != null) && (geocoderResponseWrapper.getResponse().getAddresses() != null)
            && !geocoderResponseWrapper.getResponse().getAddresses().isEmpty()) {
            res = geocoderResponseWrapper.getResponse().getAddresses().get(0).getImportance();
        }

        return res;
    }

    /**
     * 看前三个的最佳值（CN看全部）
     */
    public static Precision getPlacePrecision(PlaceSearchResponse response) {
        if ((response == null) || CollectionUtils.isEmpty(response.getPois())) {
            return Precision.NoResult;
        }
        Precision precision = Precision.NoResult;
        int i = 0;
        for (POI poi : response.getPois()) {
            // In CN the region test short-circuits, so i is never incremented and every POI is
            // examined. Elsewhere i++ < 3 passes for i = 0, 1 and 2, and the fourth POI breaks the
            // loop; with five POIs outside CN only the first three relevances are compared.
            if ((Region.getCurrentRegion() == Region.CN) || (i++ < 3)) {
                Precision tempP = poi.getQuantizedRelevance();
                // A later relevance replaces the running value only when it is strictly better, so
                // ties keep the earlier one.
                if (tempP.better(precision)) {
                    precision = tempP;
                }
            } else {
                break;
            }
        }

        return precision;

    }
    
    /**
     * Unlike getPlacePrecision there is no cap or region rule: every address is scored against the
     * request and the best precision is kept.
     */
    public static Precision getAddrPrecision(GeoCodingRequest poiRequest, GeoCodingResponse response) {
        if ((response == null) || (CollectionUtils.isEmpty(response.getAddresses()))) {
            return Precision.NoResult;
        }
        Precision precision = Precision.NoResult;
        for (GeoCodedAddress addr : response.getAddresses()) {
            Precision tempP = addr.getPrecision(poiRequest);
            if (tempP.better(precision)) {
                precision = tempP;
            }
        }
        return precision;

    }
    
    /**
     * Starts at Exact and scans at most the first ten POIs. The running value is replaced whenever
     * it is better than the next POI's relevance, so the result is the worst of those; if all are
     * Exact, Exact is returned.
     */
    public static Precision getPlaceWorstPrecision(PlaceSearchResponse response) {
        if ((response == null) || (CollectionUtils.isEmpty(response.getPois()))) {
            return Precision.NoResult;
        }
        Precision precision = Precision.Exact;
        for (int i = 0; (i < response.getPois().size()) && (i < 10); i++) {
            Precision tempP = response.getPois().get(i).getQuantizedRelevance();
            if (precision.better(tempP)) {
                precision = tempP;
            }
        }
        return precision;

    }

    /**
     * 看前十个的最差值
     */
    public static Precision getAddressWorstPrecision(GeoCodingRequest geocoderRequest, GeoCodingResponse response) {
        // Same worst-of-first-ten scan as getPlaceWorstPrecision, except that each address is
        // scored against the geocoding request. With three addresses, only those three are
        // examined.
        if ((response == null) || (CollectionUtils.isEmpty(response.getAddresses()))) {
            return Precision.NoResult;
        }
        Precision precision = Precision.Exact;
        for (int i = 0; (i < response.getAddresses().size()) && (i < 10); i++) {
            Precision tempP = response.getAddresses().get(i).getPrecision(geocoderRequest);
            if (precision.better(tempP)) {
                precision = tempP;
            }
        }
        return precision;
    }
    
    /**
     * Appends every POI from the response, converted, to the onebox result list. The list is
     * created and attached first, so it exists on the response even when the method returns early.
     */
    public static void addPOIs(OneboxResponse response, ResponseWrapper<PlaceSearchResponse> placeResponseWrapper, TagCandidate tagCandidate) {
        List results = response.getOneboxResults();
        if (results == null) {
            results = new ArrayList<>();
            response.setOneboxResults(results);
        }
        if (placeResponseWrapper == null) {
            return;
        }
        if ((placeResponseWrapper.getResponse() == null) || (placeResponseWrapper.getResponse().getPois() == null)) {
            return;
        }

        results.addAll(ResultConverting.convertPlaces(placeResponseWrapper.getResponse().getPois()));
        // The tag candidate is recorded and has-more is raised only when at least one POI was
        // added. This method only ever sets has-more to true and never clears it, so once one
        // search reports more, the flag stays true.
        if (!placeResponseWrapper.getResponse().getPois().isEmpty()) {
            response.addTagCandidateInUse(tagCandidate);
            if (placeResponseWrapper.getResponse().hasMore()) {
                response.setHasMore(true);
            }
        }
    }
    
    /**
     * Address counterpart of addPOIs, with the same list creation, early returns and has-more
     * handling.
     */
    public static void addAddresses(OneboxResponse response, ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper, TagCandidate tagCandidate) {
        List results = response.getOneboxResults();
        if (results == null) {
            results = new ArrayList<>();
            response.setOneboxResults(results);
        }
        if (geocoderResponseWrapper == null) {
            return;
        }
        if ((geocoderResponseWrapper.getResponse() == null) || (geocoderResponseWrapper.getResponse().getAddresses() == null)) {
            return;
        }

        results.addAll(ResultConverting.convertAddresses(geocoderResponseWrapper.getResponse().getAddresses()));
        if (!geocoderResponseWrapper.getResponse().getAddresses().isEmpty()) {
            response.addTagCandidateInUse(tagCandidate);
            if (geocoderResponseWrapper.getResponse().isHasMore()) {
                response.setHasMore(true);
            }
        }
    }
    
    /**
     * Variant of addPOIs that keeps only POIs whose quantized relevance lies between
     * expectedMinPrecision and expectedMaxPrecision, with both bounds inclusive.
     */
    public static void addPOIs(OneboxResponse response, ResponseWrapper<PlaceSearchResponse> placeResponseWrapper, Precision expectedMinPrecision,
                               Precision expectedMaxPrecision, TagCandidate tagCandidate) {
        List results = response.getOneboxResults();
        if (results == null) {
            results = new ArrayList<>();
            response.setOneboxResults(results);
        }
        if (placeResponseWrapper == null) {
            return;
        }
        if ((placeResponseWrapper.getResponse() == null) || (placeResponseWrapper.getResponse().getPois() == null)) {
            return;
        }
        List<POI> pois = new ArrayList<POI>();
        for (POI poi : placeResponseWrapper.getResponse().getPois()) {
            Precision p = poi.getQuantizedRelevance();
            // POIs with a null relevance are dropped. For example, with min and max both Exact,
            // only POIs whose relevance equals Exact in both comparisons pass.
            if ((p != null) && p.betterOrEquals(expectedMinPrecision) && expectedMaxPrecision.betterOrEquals(p)) {
                pois.add(poi);
            }
        }

        results.addAll(ResultConverting.convertPlaces(pois));
        // The tag candidate is recorded only if some POI passed the filter, but has-more is read
        // from the unfiltered place response.
        if (!pois.isEmpty()) {
            response.addTagCandidateInUse(tagCandidate);
            if (placeResponseWrapper.getResponse().hasMore()) {
                response.setHasMore(true);
            }
        }
    }
    
    /**
     * Publishes a chosen address Result. It stores the geocoder response in the onebox response,
     * sets the search point to the first address's location, puts the geocoding request into the
     * context, and appends the geocoder debug info between "<--" and "-->". It does nothing if the
     * result, either geocoding wrapper, the context wrapper or its context is null.
     */
    @Deprecated
    public static void setAddresses(Result result, OneboxResponse response, ContextWrapper<OneboxContext> contextWrapper) {
        if ((result == null) || (result.getGeocoderResponseWrapper() == null) || (result.getGeoCodingRequestWrapper() == null) || (contextWrapper == null)
            || (contextWrapper.getContext() == null)) {
            return;
        }
        ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper = result.getGeocoderResponseWrapper();
        response.setGeocoderResponse(geocoderResponseWrapper.getResponse());
        // The search coordinates are left untouched when the geocoder found no addresses.
        if ((geocoderResponseWrapper.getResponse() != null)
                && CollectionUtils.isNotEmpty(geocoderResponseWrapper.getResponse().getAddresses())) {
            GeoCodedAddress addr = geocoderResponseWrapper.getResponse().getAddresses().get(0);
            response.setSearchLat(addr.getLocation().getLatitude());
            response.setSearchLon(addr.getLocation().getLongitude());
        }
        contextWrapper.getContext().setGeoCodingRequest(result.getGeoCodingRequestWrapper().getRequest());
        contextWrapper.appendDebugInfo("<--" + geocoderResponseWrapper.getDebugInfo() + "-->");
    }
    
    /**
     * Publishes a chosen place Result in the same way as setAddresses, but the context receives
     * the place request and the place debug info is appended. It requires both place wrappers; the
     * geocoder wrapper is optional.
     */
    @Deprecated
    public static void setPlaces(Result result, OneboxResponse response, ContextWrapper<OneboxContext> contextWrapper, OneboxRequest oneboxRequest) {
        if ((result == null) || (result.getPlaceResponseWrapper() == null) || (result.getPlaceRequestWrapper() == null) || (contextWrapper == null)
            || (contextWrapper.getContext() == null)) {
            return;
        }

        ResponseWrapper<PlaceSearchResponse> placeResponseWrapper = result.getPlaceResponseWrapper();
        response.setPlaceSearchResponse(placeResponseWrapper.getResponse());
        ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper = result.getGeocoderResponseWrapper();
        // When the geocoder found an address, its location becomes the search point; otherwise the
        // point from the onebox request is used.
        if ((geocoderResponseWrapper != null) && (geocoderResponseWrapper.getResponse() != null)
                && CollectionUtils.isNotEmpty(geocoderResponseWrapper.getResponse().getAddresses())) {
            GeoCodedAddress addr = geocoderResponseWrapper.getResponse().getAddresses().get(0);
            response.setSearchLat(addr.getLocation().getLatitude());
            response.setSearchLon(addr.getLocation().getLongitude());
        } else {
            response.setSearchLat(oneboxRequest.getLat());
            response.setSearchLon(oneboxRequest.getLon());
        }
        contextWrapper.getContext().setPoiRequest(result.getPlaceRequestWrapper().getRequest());
        contextWrapper.appendDebugInfo("<--" + placeResponseWrapper.getDebugInfo() + "-->");
    }
}
