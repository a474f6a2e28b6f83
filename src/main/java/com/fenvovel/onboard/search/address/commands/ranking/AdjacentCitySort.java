/*
 * For city-intent requests with no street, this command reorders the result list around the first
 * address whose city item score is exact. It runs only when there are at least two addresses. It
 * sorts the whole list in place with a DistanceComparator anchored on that address. If no address
 * has an exact city score, the order is left as earlier commands produced it.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.AddressAttribute;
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
import com.fenvovel.onboard.search.address.helper.DistanceComparator;
import com.fenvovel.onboard.search.address.score.Score;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;

/**
 * improve the sorting by get the real adjacent city for user
 */
public class AdjacentCitySort
		extends
		SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

	@Override
	protected boolean isSkipped(
			RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> context,
			ResponseWrapper<GeoCodingResponse> responseWrapper) {
		// Sorting needs at least two candidates, and a typed street means the request is not a
		// bare city query, so either case skips the command.
		return responseWrapper.getResponse() == null || responseWrapper.getResponse().getAddresses() == null
				|| responseWrapper.getResponse().getAddresses().size() < 2
				|| requestWrapper.getRequest().getIntent() != Intent.CITY
				|| StringUtils.isNotBlank(requestWrapper.getRequest().getAddress().getStreet());
	}

	@Override
	protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> context, ResponseWrapper<GeoCodingResponse> responseWrapper)
			throws SearchFlowException {

		GeoCodedAddress userTypedCity = null;
		// The first qualifying address wins, so the order from earlier ranking decides which exact
		// city anchors the sort when several qualify.
		for (GeoCodedAddress addr : responseWrapper.getResponse().getAddresses()) {
			Score score = addr.getScore().getItemScore(AddressAttribute.CITY);
			// A missing city item score counts as not exact.
			if (score != null && Score.isExactScore(score.getFloatScore())) {
				userTypedCity = addr;
				break;
			}
		}

		if (userTypedCity != null) {
			// Collections.sort is stable, so addresses the comparator treats as equal keep their
			// earlier relative order.
			Collections.sort(responseWrapper.getResponse().getAddresses(), new DistanceComparator(userTypedCity));
		}
	}

}
