/*
 * Wraps a list of place-search flow commands in a CompoundCommand and decides whether the whole
 * group is skipped. The group is skipped when the document-id map in the shared PlaceSearchContext
 * holds any entry whose match type is AIRPORT, so an earlier step must have filled that map before
 * this check runs.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.List;
import java.util.Map;

public class WordgramCompoundCommand extends
		CompoundCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

	public WordgramCompoundCommand(
			List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands) {
		super(commands);
	}

	@Override
	protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> input,
			ContextWrapper<PlaceSearchContext> context,
			ResponseWrapper<PlaceSearchResponse> output) {

		//If have airport,skip keyword search
		boolean isAirport = false;
		Map<?, MatchType> docIdMap = context.getContext().getDocIdMap();
		// The loop never breaks early, so every value is checked; an empty map leaves the flag
		// false and the group runs.
		for (Map.Entry<?, MatchType> entry : docIdMap.entrySet()) {
			if (entry.getValue() == MatchType.AIRPORT) {
				isAirport = true;
			}
		}

		return isAirport;
	}

}
