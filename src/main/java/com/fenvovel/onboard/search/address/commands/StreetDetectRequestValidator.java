/*
 * Validates a street-detection request and installs an empty response. Unlike RequestValidator, it
 * forces the type to STREET, fills the scope only when missing and defaults the data sources. It
 * does no door normalization, debug setup or paging check.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;

public class StreetDetectRequestValidator extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

	@Override
	protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
			ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
		GeoCodingRequest request = requestWrapper.getRequest();
		// A missing request or address fails with INPUT_ERROR and leaves no response on the
		// wrapper.
		if (request == null || request.getAddress() == null) {
			throw new SearchFlowException("Please set Request", "INPUT_ERROR");
		} else {
			GeoCodingResponse response = new GeoCodingResponse();
			// Forcing STREET means getSearchScope always yields a non-null scope: NEAR_BY or
			// COUNTRY_WIDE for a no-admin address, IN_ADMIN otherwise.
			request.setType(GeoCodingRequest.SearchType.STREET);
			// The street query builders read the scope, derived as for any street search.
			if (null == request.getScope()) {
				request.setScope(RequestValidator.getSearchScope(request.getAddress(), request.getType()));
			}

			if (request.getAddressDataSources().isEmpty()) {
				request.getAddressDataSources().add(AddressDataSource.HERE_ADDRESS_RANGE);
			}
			response.setAddresses(new ArrayList<GeoCodedAddress>());
			responseWrapper.setResponse(response);
		}
	}
}
