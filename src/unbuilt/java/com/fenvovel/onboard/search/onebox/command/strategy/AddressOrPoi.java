/*
 * Picks and orders the onebox answers among an address alone, a brand with its own address, and a
 * brand without one, using at most the first three tag candidates from the context. A candidate
 * may be geocoded, and the first geocoded location then centers that candidate's place search.
 * Each result goes into one of three best-so-far slots, ranked by Precision. comparePois reduces
 * the two brand slots to one, comparePoiWithAddress weighs that against the address slot and
 * returns the results in display order, and the final loops write addresses or POIs into the
 * response in that order.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class AddressOrPoi extends Strategy {

    private PlaceSearchService placeSearchService;

    public AddressOrPoi(PlaceSearchService placeSearchService) {
        this.placeSearchService = placeSearchService;
    }

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
        ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {
        List<TagCandidate> tagCandidates = contextWrapper.getContext().getTagCandidates();
        OneboxRequest request = requestWrapper.getRequest();
        OneboxResponse response = responseWrapper.getResponse();

        // Best-result slots: BP holds a brand with its own address, P a brand without an address
        // or tied to a country, and A an address with no brand.
        Result bestResultBP = null;
        Result bestResultP = null;
        Result bestResultA = null;

        int nTagCandidates = 0;
        for (TagCandidate tagCandidate : tagCandidates) {
            //at most 3 candidates
            if (nTagCandidates++ >= 3) {
                break;
            }

            // Once a brand-only result exists, later brand-only candidates are skipped before any
            // service call, in line with the first-wins rule in the P branch below.
            if (!tagCandidate.isBrandEmpty()
                    && (tagCandidate.isAddressEmpty() || tagCandidate.isBrandWithCountry()) && bestResultP != null) {
                continue;
            }

            double lat = request.getLat();
            double lon = request.getLon();
            double geoLat = lat;
            double geoLon = lon;

            RequestWrapper geocodingRequestWrapper = null;
            ResponseWrapper geocodingResponseWrapper = null;
            // Geocoding runs only for a candidate that has an address and is not a
            // brand-with-country; a failure is printed and leaves the response null, so the place
            // search keeps the request's own coordinates.
            if (!tagCandidate.isAddressEmpty() && !tagCandidate.isBrandWithCountry()) {
                geocodingRequestWrapper = RequestHelper.createGeocoderRequestWrapper(requestWrapper, tagCandidate,
                    new GeoCode(geoLat, geoLon), false, false);
                try {
                    geocodingResponseWrapper = ServiceFactory.getGeocodingService().search(geocodingRequestWrapper);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (geocodingResponseWrapper != null && geocodingResponseWrapper.getResponse() != null
                        && CollectionUtils
                        .isNotEmpty(((GeoCodingResponse) geocodingResponseWrapper.getResponse()).getAddresses())) {
                    // The first geocoded address replaces the search center, so the brand is then
                    // searched around that address.
                    GeoCodedAddress addr = (GeoCodedAddress)
                            ((GeoCodingResponse) geocodingResponseWrapper.getResponse()).getAddresses().get(0);
                    geoLat = addr.getLocation().getLatitude();
                    geoLon = addr.getLocation().getLongitude();
                }
            }

            RequestWrapper placeRequestWrapper = null;
            ResponseWrapper placeResponseWrapper = null;
            // A brand is searched unless it has an address that geocoding could not match, as
            // judged by ResponseHelper; a brand-with-country is always searched.
            if (!tagCandidate.isBrandEmpty() && (tagCandidate.isBrandWithCountry() || !ResponseHelper
                    .noMatchFoundFromAddress(tagCandidate, geocodingResponseWrapper))) {
                placeRequestWrapper = RequestHelper
                        .createPlaceRequesetWrapper(requestWrapper, tagCandidate, new GeoCode(geoLat, geoLon));
                placeResponseWrapper = placeSearchService.search(placeRequestWrapper);
            }

            if (!tagCandidate.isBrandEmpty()) {
                if (!tagCandidate.isAddressEmpty() && !tagCandidate.isBrandWithCountry()) {
                    //poi with address
                    Result cur = ResponseHelper
                            .createResult(geocodingRequestWrapper, geocodingResponseWrapper, placeRequestWrapper,
                                placeResponseWrapper, tagCandidate);
                    if (cur == null) {
                        continue;
                    }
                    if (bestResultBP == null) {
                        bestResultBP = cur;
                        continue;
                    }

                    // Ties keep the earlier candidate, since only a strictly better precision
                    // replaces the stored one.
                    if (cur.getPrecision().better(bestResultBP.getPrecision())) {
                        bestResultBP = cur;
                    }
                } else {
                    //poi w/o address
                    if (bestResultP != null) {
                        continue;
                    }
                    // Only the first brand-only candidate is kept; if createResult returns null
                    // here, the slot stays empty and a later brand-only candidate may fill it.
                    bestResultP = ResponseHelper
                            .createResult(geocodingRequestWrapper, geocodingResponseWrapper, placeRequestWrapper,
                                placeResponseWrapper, tagCandidate);
                }
            } else {

                // Candidate with no brand; its place wrappers are null because no place search ran
                // for it.
                Result cur = ResponseHelper
                        .createResult(geocodingRequestWrapper, geocodingResponseWrapper, placeRequestWrapper,
                            placeResponseWrapper, tagCandidate);

                if (cur == null) {
                    continue;
                }
                if (bestResultA == null) {
                    bestResultA = cur;
                    continue;
                }

                if (cur.getPrecision().better(bestResultA.getPrecision())) {
                    bestResultA = cur;
                }
            }
        }

        // comparePois returns BP only when it beats P or P is absent; the identity test below is
        // also true when both slots are null.
        Result adminResult = comparePois(bestResultBP, bestResultP);
        List<Result> finalResults = comparePoiWithAddress(adminResult, bestResultA);
        if (adminResult == bestResultBP) {
            // When the brand-with-address result won, POIs are written in two passes: first with
            // the Exact, Exact precision pair, interleaved with any address, then again with the
            // Fuzzy, Medium pair, so those come after every address entry.
            for (Result result : finalResults) {
                if (result.getTagCandidate().isBrandEmpty()) {
                    ResponseHelper.addAddresses(response, result.getGeocoderResponseWrapper(), result.getTagCandidate());
                    ResponseHelper.setAddresses(result, response, contextWrapper);
                } else {
                    ResponseHelper.addPOIs(response, result.getPlaceResponseWrapper(), Precision.Exact, Precision.Exact,
                            result.getTagCandidate());
                    ResponseHelper.setPlaces(result, response, contextWrapper, request);
                }
            }
            for (Result result : finalResults) {
                if (!result.getTagCandidate().isBrandEmpty()) {

                    ResponseHelper
                            .addPOIs(response, result.getPlaceResponseWrapper(), Precision.Fuzzy, Precision.Medium,
                                    result.getTagCandidate());

                }
            }

        } else {
            // Otherwise each result is written once, in the order comparePoiWithAddress returned.
            for (Result result : finalResults) {
                if (result.getTagCandidate().isBrandEmpty()) {
                    ResponseHelper.addAddresses(response, result.getGeocoderResponseWrapper(), result.getTagCandidate());
                    ResponseHelper.setAddresses(result, response, contextWrapper);
                } else {
                    ResponseHelper.addPOIs(response, result.getPlaceResponseWrapper(), result.getTagCandidate());
                    ResponseHelper.setPlaces(result, response, contextWrapper, request);
                }
            }
        }

    }

    /**
     * Returns zero, one or two results in display order. A side with null precision loses and a
     * strictly more precise side wins alone. The exception is a more precise address: it is
     * followed by the POI when the POI is at least Medium and the address ranks below
     * MostImportant.
     */
    private List<Result> comparePoiWithAddress(Result poi, Result address) {

        if (poi == null && address == null) {
            return new ArrayList<>();
        }
        if (poi == null) {
            return Arrays.asList(address);
        }
        if (address == null) {
            return Arrays.asList(poi);
        }

        if (poi.getPrecision() == null) {
            return Arrays.asList(address);
        }
        if (poi.getPrecision().better(address.getPrecision())) {
            return Arrays.asList(poi);
        }
        if (address.getPrecision() == null) {
            return Arrays.asList(poi);
        }
        if (address.getPrecision().better(poi.getPrecision())) {
            if (poi.getPrecision().betterOrEquals(Precision.Medium) && Importance.MostImportant
                    .better(address.getImportance())) {
                return Arrays.asList(address, poi);
            } else {
                return Arrays.asList(address);
            }

        }
        //acronym prefix match in the CN region
        if (Region.getCurrentRegion() == Region.CN) {

            if (((POI) ((PlaceSearchResponse) poi.getPlaceResponseWrapper().getResponse()).getPois().get(0))
                    .getMatchType() == MatchType.ACRONYM_PREFIX
                    && address.getPrecision() == Precision.Fuzzy && poi.getPrecision() == Precision.Fuzzy) {
                return Arrays.asList(address, poi);
            }
        }
        //now the same level
        if (address.getPrecision().betterOrEquals(Precision.Exact) && poi.getPrecision()
                .betterOrEquals(Precision.Exact)) {

            if (poi.getImportance() != null && (address.getImportance() == null || !address.getImportance()
                    .better(poi.getImportance()))) {
                return Arrays.asList(poi, address);
            } else {
                return Arrays.asList(address, poi);
            }
        }

        // Below Exact only one result is kept, chosen by the same importance rule; e.g. two Medium
        // results with equal importance return the POI.
        if (poi.getImportance() != null && (address.getImportance() == null || !address.getImportance()
                .better(poi.getImportance()))) {
            return Arrays.asList(poi);
        } else {
            return Arrays.asList(address);
        }

    }

    /**
     * A missing side or one with null precision loses, and a strictly better precision wins; on a
     * tie the brand-without-address result is returned, e.g. both Exact gives poiNonPrecision.
     */
    private Result comparePois(Result poiPrecision, Result poiNonPrecision) {

        if (poiPrecision == null) {
            return poiNonPrecision;
        }
        if (poiNonPrecision == null) {
            return poiPrecision;
        }
        if (poiPrecision.getPrecision() == null) {
            return poiNonPrecision;
        }
        if (poiPrecision.getPrecision().better(poiNonPrecision.getPrecision())) {
            return poiPrecision;
        }
        if (poiNonPrecision.getPrecision() == null) {
            return poiPrecision;
        }
        if (poiNonPrecision.getPrecision().better(poiPrecision.getPrecision())) {
            return poiNonPrecision;
        }
        return poiNonPrecision;
    }

}
