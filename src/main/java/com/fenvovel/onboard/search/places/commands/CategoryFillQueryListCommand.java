/*
 * Copies the category ids carried by a place search request into the expanded category id
 * collection of the shared search context, as one step of a search flow.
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

public class CategoryFillQueryListCommand extends  SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>{

	@Override
	protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {

		PlaceSearchRequest request = requestWrapper.getRequest();
		// This appends rather than replaces, so ids already in the context stay alongside the
		// request's ids, for instance those put there by SearchTypeDeterminer.
		contextWrapper.getContext().getExpendedCatIds().addAll(request.getCatIds());
	}
	
}
