/*
 * For street and cross-street searches with several results whose first result isn't
 * ADDRESS_EXACT, keeps only the addresses whose street or cross street matches the request's by
 * text, ignoring case. If nothing matches, the response list is left as it was.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class FilterBySpecialHandling extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
	@Override
	protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
	{
		// The non-short-circuit | evaluates all three tests, so the response and its address list
		// must be non-null whatever the search type.
		return (responseWrapper.getResponse().getAddresses().size() == 1)
				| (requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.STREET
				&& requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.XSTREET)
				| (responseWrapper.getResponse().getAddresses().size() > 0
						&& "ADDRESS_EXACT".equalsIgnoreCase(responseWrapper.getResponse().getAddresses().get(0).getPolicy()));
	}

	@Override
	protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException
	{
		StdAddress requestAddress = requestWrapper.getRequest().getStdAddress();
		List<GeoCodedAddress> adrs = new ArrayList<GeoCodedAddress>();
		for (GeoCodedAddress addr : responseWrapper.getResponse().getAddresses())
		{
			StdAddress responseStdAddr = addr.getAddress();
			// An address matches when its full street text or its street body equals the request
			// street's text, or when the request has a cross street whose text equals the
			// response's; the request street and the response street must be non-null, and so must
			// the response cross street whenever the request has one.
			boolean isValidAddr = requestAddress.getStreet().toString().equalsIgnoreCase(responseStdAddr.getStreet().toString())
					|| requestAddress.getStreet().toString().equalsIgnoreCase(responseStdAddr.getStreet().getBody())
					|| (requestAddress.getXstreet() != null && requestAddress.getXstreet().toString().equalsIgnoreCase(responseStdAddr.getXstreet().toString()));

			if (isValidAddr)
				adrs.add(addr);
		}

		// adrs is a new list, so the response's list object is swapped out rather than edited.
		if (CollectionUtils.isNotEmpty(adrs))
			responseWrapper.getResponse().setAddresses(adrs);
	}
}
