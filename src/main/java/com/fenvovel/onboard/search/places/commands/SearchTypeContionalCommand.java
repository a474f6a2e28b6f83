/*
 * Picks one of two place-search flow commands based on the search type already stored in the
 * context. The constructor hands both commands to ConditionalCommand. executeCommandA answers the
 * choice: true for a keyword search, false for any other type. So a command that sets the type,
 * such as SearchTypeDeterminer, must run before this one.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ConditionalCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchContext.PlaceSearchType;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

public class SearchTypeContionalCommand
		extends
		ConditionalCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

	/**
	 * Both commands go straight to ConditionalCommand, and that class decides which one runs on a
	 * true or a false answer.
	 */
	public SearchTypeContionalCommand(
			SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> firstCommand,
			SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> secondCommand) {
		super(firstCommand, secondCommand);
	}

	@Override
	protected boolean executeCommandA(
			RequestWrapper<PlaceSearchRequest> requestWrapper,
			ContextWrapper<PlaceSearchContext> contextWrapper,
			ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
		// The search type must already be set, for example by SearchTypeDeterminer; otherwise this
		// throws INVALID_SEARCH_TYPE.
		if (contextWrapper.getContext() != null && contextWrapper.getContext().getPlaceSearchType() != null) {
			// Answers true only for KEYWORD, so CATEGORY_LABEL and every other type answer false.
			if (contextWrapper.getContext().getPlaceSearchType().equals(PlaceSearchType.KEYWORD)) {
				return true;
			} else {
				return false;
			}
		} else {
			// A missing context is reported the same way as a missing type, with the same error
			// code.
			throw new SearchFlowException("Search type is not determined", "INVALID_SEARCH_TYPE");
		}
	}
}
