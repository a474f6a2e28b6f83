/*
 * A single search-flow step that reads the chain ids off the place search request and merges them
 * into the context's chain id collection, where later steps of the same flow can read them; it
 * writes nothing to the response.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

/**
 * Put chain ids from request to context.
 */
public class ChainIdFillQueryListCommand extends
		SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

	@Override
	protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
			ContextWrapper<PlaceSearchContext> contextWrapper,
			ResponseWrapper<PlaceSearchResponse> responseWrapper)
			throws SearchFlowException {

		PlaceSearchRequest request = requestWrapper.getRequest();
		// addAll keeps any chain ids the context held before this step instead of clearing them.
		contextWrapper.getContext().getChainIds().addAll(request.getChainIds());
	}

}
