/*
 * Chooses between an address answer and a brand POI answer for the onebox response. Every tag
 * candidate is visited: the first one with an address is geocoded, and the first one without is
 * sent to place search, both centered on the request's own coordinates. Precision comes from
 * ResponseHelper and Importance from RatingHelper on the top hit of each response. The final
 * branch uses them to write one or both sides into the response, in a chosen order.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.POI;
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
import com.fenvovel.onboard.search.onebox.aggregation.RatingHelper;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.List;

public class AdminVsPOI extends Strategy {

    private PlaceSearchService placeSearchService;

    public AdminVsPOI(PlaceSearchService placeSearchService) {
        this.placeSearchService = placeSearchService;
    }

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
        ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {

        List<TagCandidate> tagCandidates = contextWrapper.getContext().getTagCandidates();
        OneboxRequest request = requestWrapper.getRequest();
        OneboxResponse response = responseWrapper.getResponse();

        // Both precisions start at NoResult, so a side that was never searched compares as
        // NoResult.
        Precision addrPrecision = Precision.NoResult;
        ResponseWrapper geoCodingResp = null;

        Precision pPrecision = Precision.NoResult;
        ResponseWrapper placesResp = null;

        Result poiResult = null;
        Result addrResult = null;

        for (TagCandidate tagCandidate : tagCandidates) {

            // geoLat and geoLon are never changed in this loop, so both searches use the request
            // location.
            double lat = request.getLat();
            double lon = request.getLon();
            double geoLat = lat;
            double geoLon = lon;

            //CASE B
            if (!tagCandidate.isAddressEmpty()) {
                // The slot counts as filled only once createResult returns non-null; if it returns
                // null, a later candidate with an address runs the geocoder again and overwrites
                // geoCodingResp and addrPrecision.
                if (addrResult != null) {
                    continue;
                }

                RequestWrapper geocoderRequest = RequestHelper
                        .createGeocoderRequestWrapper(requestWrapper, tagCandidate, new GeoCode(geoLat, geoLon), false,
                            false);

                //get address from the geocoding service
                geoCodingResp = ServiceFactory.getGeocodingService().search(geocoderRequest);

                addrPrecision = ResponseHelper
                        .getAddrPrecision((GeoCodingRequest) geocoderRequest.getRequest(),
                            (GeoCodingResponse) geoCodingResp.getResponse());

                addrResult = ResponseHelper
                        .createResult(geocoderRequest, geoCodingResp, null, null, tagCandidate);
            } else {
                // Candidates with no address go to place search, and the first non-null result is
                // kept under the same rule as on the address side.
                if (poiResult != null) {
                    continue;
                }
                //CASE A
                RequestWrapper placesRequest = RequestHelper
                        .createPlaceRequesetWrapper(requestWrapper, tagCandidate, new GeoCode(geoLat, geoLon));
                placesResp = placeSearchService.search(placesRequest);

                //check pPrecision
                pPrecision = ResponseHelper
                        .getPlacePrecision((PlaceSearchResponse) placesResp.getResponse());

                // The POI result carries only the place wrappers, just as the address result
                // carries only the geocoding wrappers.
                poiResult = ResponseHelper
                        .createResult(null, null, placesRequest, placesResp, tagCandidate);
            }
        }

        // Importance stays NoResult unless the place response holds at least one POI; the rating
        // uses the first POI's match type.
        Importance pImportance = Importance.NoResult;
        if (placesResp != null && placesResp.getResponse() != null && ((PlaceSearchResponse) placesResp.getResponse())
                .getPois() != null && !((PlaceSearchResponse) placesResp.getResponse()).getPois().isEmpty()) {
            //check pImportance
            pImportance = RatingHelper.getInstance().ratePlaceImportance(
                    ((POI) ((PlaceSearchResponse) placesResp.getResponse()).getPois().get(0)).getMatchType());
        }

        // Address importance is rated from the first geocoded address's type in the same way.
        Importance addrImportance = Importance.NoResult;
        if (geoCodingResp != null && geoCodingResp.getResponse() != null && ((GeoCodingResponse) geoCodingResp
                .getResponse()).getAddresses() != null
                && !((GeoCodingResponse) geoCodingResp.getResponse()).getAddresses().isEmpty()) {
            //check addrImportance
            addrImportance = RatingHelper.getInstance().rateAddressImportance(
                    ((GeoCodedAddress) ((GeoCodingResponse) geoCodingResp.getResponse()).getAddresses().get(0))
                            .getAddressType());
        }

        // An Exact address beside a Medium POI shows both, address first, unless the address is
        // MostImportant; e.g. Exact against Medium with lower address importance writes the
        // address and then the POI.
        if (addrPrecision.equals(Precision.Exact) && pPrecision.equals(Precision.Medium) && !addrImportance
                .equals(Importance.MostImportant)) {
            ResponseHelper.addAddresses(responseWrapper.getResponse(), geoCodingResp, addrResult.getTagCandidate());
            ResponseHelper.addPOIs(response, placesResp, poiResult.getTagCandidate());

            ResponseHelper.setAddresses(addrResult, response, contextWrapper);
            ResponseHelper.setPlaces(poiResult, response, contextWrapper, request);
        } else {
            // Otherwise the strictly more precise side is written alone.
            if (addrPrecision.better(pPrecision)) {
                ResponseHelper.addAddresses(response, geoCodingResp, addrResult.getTagCandidate());
                ResponseHelper.setAddresses(addrResult, response, contextWrapper);
            } else if (pPrecision.better(addrPrecision)) {
                ResponseHelper.addPOIs(response, placesResp, poiResult.getTagCandidate());
                ResponseHelper.setPlaces(poiResult, response, contextWrapper, request);
            } else {
                //same precision on both sides
                if (addrPrecision.equals(Precision.Exact) && pPrecision.equals(Precision.Exact)) {
                    if (addrImportance.better(pImportance)) {
                        ResponseHelper.addAddresses(response, geoCodingResp, addrResult.getTagCandidate());
                        ResponseHelper.addPOIs(response, placesResp, poiResult.getTagCandidate());
                    } else {
                        ResponseHelper
                                .addPOIs(response, placesResp, Precision.Exact, Precision.Exact,
                                        poiResult.getTagCandidate());
                        ResponseHelper.addAddresses(response, geoCodingResp, addrResult.getTagCandidate());
                        ResponseHelper
                                .addPOIs(response, placesResp, Precision.Fuzzy, Precision.Medium,
                                        poiResult.getTagCandidate());
                    }

                    ResponseHelper.setAddresses(addrResult, response, contextWrapper);
                    ResponseHelper.setPlaces(poiResult, response, contextWrapper, request);
                } else {
                    // For any other tie, including both NoResult, only one side is written: the
                    // address if its importance is strictly better, otherwise the POI, and each is
                    // skipped when its result is null.
                    if (addrImportance.better(pImportance)) {
                        if (addrResult != null) {
                            ResponseHelper.addAddresses(response, geoCodingResp, addrResult.getTagCandidate());
                            ResponseHelper.setAddresses(addrResult, response, contextWrapper);
                        }
                    } else {
                        if (poiResult != null) {
                            ResponseHelper.addPOIs(response, placesResp, poiResult.getTagCandidate());
                            ResponseHelper.setPlaces(poiResult, response, contextWrapper, request);
                        }
                    }
                }
            }
        }

    }
}
