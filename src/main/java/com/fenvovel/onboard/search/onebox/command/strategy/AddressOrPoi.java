/*
 * Runs geocoding and brand place searches for the first three tag candidates of a onebox query and
 * keeps the best result in each of three buckets. doExecute sorts each candidate into one of three
 * buckets: address-only, brand-plus-location or brand-only. When the geocoder finds an address,
 * that location becomes the centre for the place search. comparePois then picks one POI result
 * from the two brand buckets, and comparePoiWithAddress ranks it against the address result. The
 * order of the returned list is the order in which addresses and POIs are added to the response
 * and recorded in the context.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

@Deprecated
public class AddressOrPoi extends Strategy {

    private PlaceSearchService placeSearchService;

    public AddressOrPoi(PlaceSearchService placeSearchService) {
        this.placeSearchService = placeSearchService;
    }

    /**
     * Within a bucket, a later candidate replaces the held result only when its Precision is
     * strictly better, so ties keep the earlier, higher-ranked candidate.
     */
    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper,
                             ContextWrapper<OneboxContext> contextWrapper,
                             ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {
        List<TagCandidate> originalTagCandidates = contextWrapper.getContext().getTagCandidates();
        OneboxRequest req = requestWrapper.getRequest();
        OneboxResponse resp = responseWrapper.getResponse();
        Result brandLocPoi = null;
        Result pureBrandPoi = null;
        Result addressResult = null;

        int count = 0;
        for (TagCandidate tc : originalTagCandidates) {
            // The counter goes up before the skip check below, so a skipped brand-only candidate
            // still uses one of the three slots. For example, with candidates A, B (skipped), C
            // and D, only A and C are searched and D is never looked at.
            if (count++ >= 3) {
                break; // only top three candidates will be searched;
            } else if ((!tc.isBrandEmpty() && (tc.isAddressEmpty() || tc.isBrandWithCountry()))
                    && pureBrandPoi != null) {
                continue;
            }

            double searchLat = req.getLat();
            double searchLon = req.getLon();

            RequestWrapper<GeoCodingRequest> geoCodeRequestWrapper = null;
            ResponseWrapper<GeoCodingResponse> geoCodeResponseWrapper = null;

            // Geocoding runs only for candidates with an address that are not brand-with-country;
            // otherwise both geocoder wrappers stay null and are passed on as null.
            if (!tc.isAddressEmpty() && !tc.isBrandWithCountry()) {
                geoCodeRequestWrapper = RequestHelper.createGeocoderRequestWrapper(requestWrapper,
                        tc,
                        new GeoCode(searchLat, searchLon),
                        false,
                        false);
                try {
                    geoCodeResponseWrapper = ServiceFactory.getGeocodingService().search(
                            (RequestWrapper) geoCodeRequestWrapper);
                } catch (Exception e) {
                    // A failing geocoder call leaves the response wrapper null. The check below
                    // treats that like an empty result, so the place search keeps the user's
                    // position.
                    e.printStackTrace();
                }

                if (geoCodeResponseWrapper != null
                        && geoCodeResponseWrapper.getResponse() != null
                        && CollectionUtils.isNotEmpty(geoCodeResponseWrapper.getResponse().getAddresses())) {
                    // Only the top geocoded address is used, and only its coordinates. For
                    // example, a hit at (48.1, 11.6) moves the place search centre there instead
                    // of the request point.
                    GeoCodedAddress addressResponse = geoCodeResponseWrapper
                            .getResponse()
                            .getAddresses()
                            .get(0);
                    searchLat = addressResponse.getLocation().getLatitude();
                    searchLon = addressResponse.getLocation().getLongitude();
                }
            }

            RequestWrapper placeRequestWrapper = null;
            ResponseWrapper placeResponseWrapper = null;

            // A brand candidate is searched as a place when its brand carries a country or when
            // its address part produced a match. A brand-plus-address candidate whose address
            // found nothing gets no place search, and its place wrappers stay null.
            if (!tc.isBrandEmpty()
                    && (tc.isBrandWithCountry() || !ResponseHelper.noMatchFoundFromAddress(tc, geoCodeResponseWrapper))) {
                placeRequestWrapper = RequestHelper.createPlaceRequesetWrapper(requestWrapper,
                        tc, new GeoCode(searchLat, searchLon));
                placeResponseWrapper = placeSearchService.search(placeRequestWrapper);
            }

            // The classification mirrors the checks above: no brand means an address result, a
            // brand with a usable address means brand-plus-location, and anything else is
            // brand-only. When createResult returns null, the candidate is dropped.
            if (tc.isBrandEmpty()) {
                Result result = ResponseHelper.createResult(geoCodeRequestWrapper,
                        geoCodeResponseWrapper, placeRequestWrapper, placeResponseWrapper, tc);
                if (result == null) {
                    continue;
                } else if (addressResult == null) {
                    addressResult = result;
                } else if (result.getPrecision().better(addressResult.getPrecision())) {
                    addressResult = result;
                }
            } else if (!tc.isAddressEmpty() && !tc.isBrandWithCountry()) {
                Result result = ResponseHelper.createResult(geoCodeRequestWrapper,
                        geoCodeResponseWrapper, placeRequestWrapper, placeResponseWrapper, tc);
                if (result == null) {
                    continue;
                } else if (brandLocPoi == null) {
                    brandLocPoi = result;
                } else if (result.getPrecision().better(brandLocPoi.getPrecision())) {
                    brandLocPoi = result;
                }
            } else {
                if (pureBrandPoi != null) {
                    continue;
                }

                // This is assigned even when createResult returns null. In that case the next
                // brand-only candidate is still tried, because the skip check at the loop head
                // tests for non-null.
                pureBrandPoi = ResponseHelper.createResult(geoCodeRequestWrapper,
                        geoCodeResponseWrapper, placeRequestWrapper, placeResponseWrapper, tc);
            }
        }

        Result poiResult = comparePois(brandLocPoi, pureBrandPoi);
        List<Result> results = comparePoiWithAddress(poiResult, addressResult);

        // This identity test is true when comparePois chose the brand-plus-location result. It is
        // also true when both POI buckets were empty (null == null), and then only an address
        // result can be written.
        if (poiResult == brandLocPoi) {
            for (Result r : results) {
                if (r.getTagCandidate().isBrandEmpty()) {
                    ResponseHelper.addAddresses(resp, r.getGeocoderResponseWrapper(),
                            r.getTagCandidate());
                    ResponseHelper.setAddresses(r, resp, contextWrapper);
                } else {
                    // Here POIs are written with the Exact pair in ranking order, next to the
                    // addresses. The second loop calls addPOIs again with the Fuzzy/Medium pair,
                    // so those calls come after every address added in this loop.
                    ResponseHelper.addPOIs(resp, r.getPlaceResponseWrapper(),
                            Precision.Exact, Precision.Exact, r.getTagCandidate());
                    ResponseHelper.setPlaces(r, resp, contextWrapper, req);
                }
            }

            for (Result r : results) {
                if (!r.getTagCandidate().isBrandEmpty()) {
                    ResponseHelper.addPOIs(resp, r.getPlaceResponseWrapper(), Precision.Fuzzy,
                            Precision.Medium, r.getTagCandidate());
                }
            }
        } else {
            for (Result r : results) {
                if (r.getTagCandidate().isBrandEmpty()) {
                    ResponseHelper.addAddresses(resp, r.getGeocoderResponseWrapper(),
                            r.getTagCandidate());
                    ResponseHelper.setAddresses(r, resp, contextWrapper);
                } else {
                    // This branch runs when the brand-only result won; it uses the addPOIs
                    // overload that takes no precision arguments.
                    ResponseHelper.addPOIs(resp, r.getPlaceResponseWrapper(), r.getTagCandidate());
                    ResponseHelper.setPlaces(r, resp, contextWrapper, req);
                }
            }
        }
    }

    /**
     * Returns zero, one or two results in display order. If one side is missing, or the POI has no
     * precision, only the other side is returned; a POI with strictly better precision is returned
     * alone.
     */
    private List<Result> comparePoiWithAddress(Result poi, Result address) {

        if (poi == null && address == null) {
            return new ArrayList<>();
        } else if (poi == null) {
            return Arrays.asList(address);
        } else if (address == null) {
            return Arrays.asList(poi);
        } else if (poi.getPrecision() == null) {
            return Arrays.asList(address);
        } else if (poi.getPrecision().better(address.getPrecision())) {
            return Arrays.asList(poi);
        } else if (address.getPrecision() == null) {
            return Arrays.asList(poi);
        } else if (address.getPrecision().better(poi.getPrecision())) {
            // The address is strictly more precise, yet a POI of at least Medium precision is
            // still listed second when the address's importance falls short of MostImportant.
            // Otherwise the address stands alone.
            if (poi.getPrecision().betterOrEquals(Precision.Medium)
                    && Importance.MostImportant.better(address.getImportance())) {
                return Arrays.asList(address, poi);
            } else {
                return Arrays.asList(address);
            }

        } else if (Region.getCurrentRegion() == Region.CN
                && poi.getPlaceResponseWrapper().getResponse()
                .getPois().get(0).getMatchType() == MatchType.ACRONYM_PREFIX
                && address.getPrecision() == Precision.Fuzzy
                && poi.getPrecision() == Precision.Fuzzy) {
            return Arrays.asList(address, poi);
        } else {

            // Equal precision at Exact or better keeps both results. The POI goes first when it
            // has an importance and the address's importance is missing or not strictly better.
            // Below Exact, the same importance test keeps only one; for example, two Medium
            // results with equal importance return only the POI.
            if (address.getPrecision().betterOrEquals(Precision.Exact)
                && poi.getPrecision().betterOrEquals(Precision.Exact)) {

                if (poi.getImportance() != null &&
                        (address.getImportance() == null ||
                                !address.getImportance().better(poi.getImportance()))) {
                    return Arrays.asList(poi, address);
                } else {
                    return Arrays.asList(address, poi);
                }

            } else if (poi.getImportance() != null &&
                    (address.getImportance() == null ||
                            !address.getImportance().better(poi.getImportance()))) {
                return Arrays.asList(poi);
            } else {
                return Arrays.asList(address);
            }

        }
    }


    /**
     * Picks one POI result. A null bucket or a null precision gives the other one, and
     * brand-plus-location wins only with strictly better precision, so every tie goes to the
     * brand-only result.
     */
    private Result comparePois(Result brandLocPoi, Result pureBrandPoi) {
        if (brandLocPoi == null) {
            return pureBrandPoi;
        } else if (pureBrandPoi == null) {
            return brandLocPoi;
        } else if (brandLocPoi.getPrecision() == null) {
            return pureBrandPoi;
        } else if (brandLocPoi.getPrecision().better(pureBrandPoi.getPrecision())) {
            return brandLocPoi;
        } else if (pureBrandPoi.getPrecision() == null) {
            return brandLocPoi;
        } else if (pureBrandPoi.getPrecision().better(brandLocPoi.getPrecision())) {
            return pureBrandPoi;
        } else {
            return pureBrandPoi;
        }
    }
}
