/*
 * Geocodes the first candidate that has an address and place-searches the first candidate without
 * one. It then decides which of the two results reach the response and in what order. Each side
 * gets a Precision from its response and an Importance from its top hit's address type or match
 * type. Both start at NoResult, so a side that was never searched still has a value to compare.
 * Precision decides first, with a special case for an Exact address against a Medium place, and
 * importance settles ties.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.GeoCode;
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

@Deprecated
public class AdminVsPOI extends Strategy {

    private PlaceSearchService placeSearchService;

    public AdminVsPOI(PlaceSearchService placeSearchService) {
        this.placeSearchService = placeSearchService;
    }

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper, ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {

        List<TagCandidate> candidates = contextWrapper.getContext().getTagCandidates();
        OneboxRequest request = requestWrapper.getRequest();
        OneboxResponse response = responseWrapper.getResponse();

        Precision addressPrecision = Precision.NoResult;
        ResponseWrapper<GeoCodingResponse> addressResponseWrapper = null;
        Precision placePrecision = Precision.NoResult;
        ResponseWrapper<PlaceSearchResponse> placeResponseWrapper = null;
        Result placeResult = null;
        Result addressResult = null;

        // There is no top-three cap here, so every candidate is visited. Each side is searched
        // only until it yields a result.
        for (TagCandidate tagCandidate : candidates) {
            double searchLat = request.getLat();
            double searchLon = request.getLon();

            if (!tagCandidate.isAddressEmpty()) {
                // Further address candidates are skipped once a result exists. If createResult
                // returned null, the next address candidate is geocoded and overwrites the wrapper
                // and precision kept from the previous one.
                if (addressResult != null){
                    continue;
                }

                RequestWrapper<GeoCodingRequest> addressRequestWrapper = RequestHelper.createGeocoderRequestWrapper(
                        requestWrapper, tagCandidate, new GeoCode(searchLat, searchLon), false, false);

                addressResponseWrapper = ServiceFactory.getGeocodingService().search(addressRequestWrapper);
                addressPrecision = ResponseHelper.getAddrPrecision(addressRequestWrapper.getRequest(), addressResponseWrapper.getResponse());
                addressResult = ResponseHelper.createResult(addressRequestWrapper, addressResponseWrapper, null, null, tagCandidate);
            } else {
                if (placeResult != null) {
                    continue;
                }

                // The place search is centred on the request position; no geocoded location feeds
                // it here.
                RequestWrapper placeRequestWrapper = RequestHelper.createPlaceRequesetWrapper(requestWrapper, tagCandidate, new GeoCode(searchLat, searchLon));
                placeResponseWrapper = placeSearchService.search(placeRequestWrapper);
                placePrecision = ResponseHelper.getPlacePrecision(placeResponseWrapper.getResponse());
                placeResult = ResponseHelper.createResult(null, null, placeRequestWrapper, placeResponseWrapper, tagCandidate);
            }
        }

        // Importance comes from the top hit only and stays NoResult for a side without hits.
        Importance placeImportance = Importance.NoResult, addrImportance = Importance.NoResult;

        if (placeResponseWrapper != null && placeResponseWrapper.getResponse() != null
                && placeResponseWrapper.getResponse().getPois() != null
                && !placeResponseWrapper.getResponse().getPois().isEmpty()) {
            placeImportance = RatingHelper.getInstance().ratePlaceImportance(placeResponseWrapper.getResponse().getPois().get(0).getMatchType());
        }

        if (addressResponseWrapper != null && addressResponseWrapper.getResponse() != null
                && addressResponseWrapper.getResponse().getAddresses() != null
                && !addressResponseWrapper.getResponse().getAddresses().isEmpty()) {
            addrImportance = RatingHelper.getInstance().rateAddressImportance(addressResponseWrapper.getResponse().getAddresses().get(0).getAddressType());
        }

        // An Exact address against a Medium place keeps both, address first, unless the address is
        // MostImportant. In that case the code falls through to the plain precision tests below.
        if (addressPrecision.equals(Precision.Exact) && placePrecision.equals(Precision.Medium)
                && !addrImportance.equals(Importance.MostImportant)) {
            ResponseHelper.addAddresses(response, addressResponseWrapper, addressResult.getTagCandidate());
            ResponseHelper.addPOIs(response, placeResponseWrapper, placeResult.getTagCandidate());
            ResponseHelper.setAddresses(addressResult, response, contextWrapper);
            ResponseHelper.setPlaces(placeResult, response, contextWrapper, request);
            return;
        } else if (addressPrecision.better(placePrecision)) {
            ResponseHelper.addAddresses(response, addressResponseWrapper, addressResult.getTagCandidate());
            ResponseHelper.setAddresses(addressResult, response, contextWrapper);
        } else if (placePrecision.better(addressPrecision)) {
            ResponseHelper.addPOIs(response, placeResponseWrapper,  placeResult.getTagCandidate());
            ResponseHelper.setPlaces(placeResult, response, contextWrapper, request);
        } else{
            // On a tie at Exact, a more important address goes first with the POIs after it.
            // Otherwise the Exact-pair POIs lead, then the addresses, then the Fuzzy/Medium POIs,
            // so the address sits between the two POI calls.
            if (addressPrecision.equals(Precision.Exact) && placePrecision.equals(Precision.Exact)) {
                if (addrImportance.better(placeImportance)){
                    ResponseHelper.addAddresses(response, addressResponseWrapper, addressResult.getTagCandidate());
                    ResponseHelper.addPOIs(response, placeResponseWrapper, placeResult.getTagCandidate());
                } else {
                    ResponseHelper.addPOIs(response, placeResponseWrapper, Precision.Exact, Precision.Exact, placeResult.getTagCandidate());
                    ResponseHelper.addAddresses(response, addressResponseWrapper, addressResult.getTagCandidate());
                    ResponseHelper.addPOIs(response, placeResponseWrapper, Precision.Fuzzy, Precision.Medium, placeResult.getTagCandidate());
                }
                ResponseHelper.setAddresses(addressResult, response, contextWrapper);
                ResponseHelper.setPlaces(placeResult, response, contextWrapper, request);

            } else if (addrImportance.better(placeImportance)) {
                if (addressResult != null) {
                    ResponseHelper.addAddresses(response, addressResponseWrapper, addressResult.getTagCandidate());
                    ResponseHelper.setAddresses(addressResult, response, contextWrapper);
                }
            } else if (placeResult != null){
                ResponseHelper.addPOIs(response, placeResponseWrapper, placeResult.getTagCandidate());
                ResponseHelper.setPlaces(placeResult, response, contextWrapper, request);
            }
        }
    }
}
