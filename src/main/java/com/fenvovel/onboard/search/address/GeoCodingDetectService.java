/*
 * Street detection built on the geocoding service. It copies the address, anchor point, locale and
 * knowledge countries from a detect request into a GeoCodingRequest tagged STREET_DETECT, runs it
 * through the geocoding service obtained from ServiceFactory, then reduces the result to a total
 * count, a status, debug data and the distinct match types among the returned addresses.
 */
package com.fenvovel.onboard.search.address;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDetectRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDetectResponse;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDetectType;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class GeoCodingDetectService {

	public static ResponseWrapper<GeoCodingDetectResponse> doSearch(
			RequestWrapper<GeoCodingDetectRequest> requestWrapper)
			throws SearchFlowException {

		GeoCodingDetectRequest detectRequest = requestWrapper.getRequest();
		// Only the fields copied below reach the geocoder; no other detect-request setting is
		// passed on.
		GeoCodingRequest geocodingRequest = new GeoCodingRequest(
				detectRequest.getAddress());
		RequestWrapper<GeoCodingRequest> wrapper = new RequestWrapper<GeoCodingRequest>();
		// When the geocoder is GeoCodingService, this intent makes mergeResponse return the merged
		// results without running its post-process commands.
		geocodingRequest.setIntent(Intent.STREET_DETECT);
		geocodingRequest.setAnchorpoint(detectRequest.getAnchorpoint());
		geocodingRequest.setLocale(detectRequest.getLocale());
		geocodingRequest.setCountriesFromKnowledge(detectRequest.getCountriesFromKnowledge());
		wrapper.setRequest(geocodingRequest);
		GeoCodingResponse geoCodingResponse = ServiceFactory
				.getGeocodingService().search(wrapper).getResponse();

		GeoCodingDetectResponse response = new GeoCodingDetectResponse();
		// The total counts every returned address, so it can exceed the size of the match type
		// list, which keeps each type only once.
		response.setTotalNumber(geoCodingResponse.getAddresses().size());
		response.setStatus(geoCodingResponse.getStatus());
		// The cast assumes the debug response is a GeoCodingDebugData or null; any other type
		// throws ClassCastException.
		response.setDebugData((GeoCodingDebugData) geoCodingResponse.getDebugResponse());

		List<GeoCodingDetectType> matchTypeList = new ArrayList<GeoCodingDetectType>();
		for (GeoCodedAddress gca : geoCodingResponse.getAddresses()) {
			GeoCodingDetectType type = GeoCodingDetectType.parse(
					geocodingRequest, gca);
			// Deduplication relies on GeoCodingDetectType equality, and order follows first
			// appearance, e.g. types A, B, A give [A, B].
			if (!matchTypeList.contains(type)) {
				matchTypeList.add(type);
			}
		}
		response.setMatchTypeList(matchTypeList);
		ResponseWrapper<GeoCodingDetectResponse> responseWrapper = new ResponseWrapper<GeoCodingDetectResponse>();
		responseWrapper.setResponse(response);
		return responseWrapper;

	}

}
