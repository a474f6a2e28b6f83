/*
 * Applies only to CITY-type requests. When it runs, it replaces the response address list with a
 * new list holding the same addresses in the same order.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.Intent;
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
import java.util.List;

public class FilterByType extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

	@Override
	protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
	                            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
	{
		// Any one condition skips: an empty address list, a request type other than CITY, or an
		// intent of CITY or LOWERLEVEL. The address list must be non-null, because isEmpty is
		// called on it directly.
		return responseWrapper.getResponse().getAddresses().isEmpty()
				|| requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.CITY
				|| requestWrapper.getRequest().getIntent() == Intent.CITY
				|| requestWrapper.getRequest().getIntent() == Intent.LOWERLEVEL;
	}

	/**
	 * Copies the response addresses into a new list and sets it back on the response.
	 * @param requestWrapper request including query
	 * @param contextWrapper context
	 * @param responseWrapper the response to process
	 * @throws SearchFlowException
	 */
	@Override
	protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
	                         ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException
	{
		GeoCodingResponse response = responseWrapper.getResponse();
		List<GeoCodedAddress> filteredAddresses = new ArrayList<>();
		int newRank = 0;
		for (GeoCodedAddress addressElement : response.getAddresses())
		{
			// Every address is kept. Afterwards the response holds a separate list object, so
			// adding to or removing from it leaves the replaced list unchanged.
			filteredAddresses.add(addressElement);
		}

		response.setAddresses(filteredAddresses);
	}
}
