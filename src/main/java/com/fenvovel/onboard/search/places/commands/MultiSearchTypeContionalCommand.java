/*
 * Picks which wrapped place-search commands run by comparing each command's paired search type
 * with the search type already set on the context.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchContext.PlaceSearchType;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.List;

public class MultiSearchTypeContionalCommand
		extends
		MultiConditionalCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse, PlaceSearchType> {

	public MultiSearchTypeContionalCommand(
			List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands,
			List<PlaceSearchType> types) {
		super(commands, types);
	}

	@Override
	protected boolean executeCurrentCommand(
			RequestWrapper<PlaceSearchRequest> requestWrapper,
			ContextWrapper<PlaceSearchContext> contextWrapper,
			ResponseWrapper<PlaceSearchResponse> responseWrapper, PlaceSearchType type)
			throws SearchFlowException {
		// A missing wrapper, context or search type is an error rather than a false result, so the
		// type must be set earlier in the flow, for example by SearchTypeDeterminer; otherwise the
		// first check throws before any command runs.
		if (contextWrapper != null && contextWrapper.getContext() != null
				&& contextWrapper.getContext().getPlaceSearchType() != null) {
			// Uses equals, so with types [KEYWORD, CATEGORY_LABEL] and a context type of KEYWORD,
			// only the first command runs.
			if (contextWrapper.getContext().getPlaceSearchType().equals(type)) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new SearchFlowException("Place Search type is not determined", "INVALID_PLACE_SEARCH_TYPE");
		}
	}
}
