/*
 * Exact brand-tag search under MatchType BRANDTAG, where the chain ids to look up are the keys of
 * the query identifier's chain-id confidence map.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;

import java.util.Collection;
import java.util.Map;

public class BrandTagExactCommand extends BrandTagSearchCommand {

	public BrandTagExactCommand() {
		super(MatchType.BRANDTAG, false);
	}

	@Override
	protected Collection<String> getChainIds(PlaceSearchRequest request,
			PlaceSearchContext context) {
		Map<String, ?> confidenceMap = context.getQueryIdentifier()
				.getChainIdConf();
		// The confidence values are ignored. An empty map makes the base command return without
		// searching.
		return confidenceMap.keySet();
	}

}
