package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.Collection;

/**
 * Fuzzy brand tag search over fuzzy chain ids, recording hits as BRANDTAG_FUZZY.
 */
public class BrandTagFuzzyCommand extends BrandTagSearchCommand {

	public BrandTagFuzzyCommand() {
		super(MatchType.BRANDTAG_FUZZY, false);
	}

	@Override
	protected Collection<String> getChainIds(PlaceSearchRequest request,
			PlaceSearchContext context) {
		return context.getQueryIdentifier().getFuzzyChainIdConf().keySet();
	}

	/**
	 * Returning true skips the command. The checks run in order, so an exact brand tag match or a
	 * good admin query skips it even when a fuzzy match exists.
	 */
	@Override
	protected boolean isSkipped(
			RequestWrapper<PlaceSearchRequest> requestWrapper,
			ContextWrapper<PlaceSearchContext> contextWrapper,
			ResponseWrapper<PlaceSearchResponse> responseWrapper) {
		//if exact BrandTag matched, don't fuzzy match it.
		if (contextWrapper.getContext().getQueryIdentifier()
				.matchExactBrandTag()) {
			return true;
		}
		//if good admin, don't fuzzy match it.
		if (requestWrapper.getRequest().isGoodAdminQuery()) {
			return true;
		}
		//if cannot fuzzy match it, don't fuzzy match it.
		if (!contextWrapper.getContext().getQueryIdentifier().matchFuzzyBrandTag()) {
			return true;
		}
		//only fuzzy match if no candidate is found or at most five candidates are found and the first is a wordgram match.
		if (contextWrapper.getContext().getDocIdMap().size() == 0) {
			return false;
		}
		// With six or more candidates it is always skipped. Only the first entry in the doc id
		// map's iteration order is checked for WORDGRAM.
		if (contextWrapper.getContext().getDocIdMap().size() <= 5
				&& MatchType.WORDGRAM == contextWrapper
						.getContext()
						.getDocIdMap()
						.entrySet()
						.iterator()
						.next()
						.getValue()) {
			return false;
		}
		return true;
	}

	

}
