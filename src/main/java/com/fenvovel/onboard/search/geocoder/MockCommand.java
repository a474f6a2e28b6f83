/*
 * Answers a geocoder request by handing it to the onebox search service. It copies the query,
 * position, paging and address data sources into a OneboxRequest and runs the search. It then
 * copies the geocoding result, tag candidate and next-page query back into a fresh
 * GeocoderResponse stored on the response wrapper.
 */
package com.fenvovel.onboard.search.geocoder;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

public class MockCommand  extends SearchFlowCommand<GeocoderRequest, GeocoderContext, GeocoderResponse> {
	@Override
	protected void doExecute(RequestWrapper<GeocoderRequest> requestWrapper, ContextWrapper<GeocoderContext> contextWrapper, ResponseWrapper<GeocoderResponse> responseWrapper) throws SearchFlowException {
		GeocoderRequest request = requestWrapper.getRequest();
		OneboxRequest oneboxRequest = new OneboxRequest(request);
		oneboxRequest.setQuery(request.getQuery());
		oneboxRequest.setLat(request.getLat());
		oneboxRequest.setLon(request.getLon());
		oneboxRequest.setStartIndex(request.getStartIndex());
		oneboxRequest.setNumber(request.getNumber());
		oneboxRequest.setAddressDataSources(request.getAddressDataSources());

		RequestWrapper<OneboxRequest> oneboxRequestWrapper = new RequestWrapper<OneboxRequest>(requestWrapper, oneboxRequest);

		// The search runs inline. If it throws, the exception propagates and responseWrapper is
		// left untouched.
		OneboxResponse oneboxResponse = ServiceFactory.getOneboxService().search(oneboxRequestWrapper).getResponse();

		// Only these three fields are carried over; any other part of the onebox response is
		// dropped.
		GeocoderResponse geocoderResponse = new GeocoderResponse();
		geocoderResponse.setGeocoderResponse(oneboxResponse.getGeocoderResponse());
		geocoderResponse.setNextPageQuery(oneboxResponse.getNextPageQuery());
		geocoderResponse.setTagCandidate(oneboxResponse.getTagCandidate());

		responseWrapper.setResponse(geocoderResponse);
	}
}
