package com.fenvovel.onboard.search.places.plugin;

import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPlugin;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

/**
 * Base class of place pluggable features.
 */
public abstract class PlacePlugin 
		extends
		SearchFlowPlugin<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse, PlacePluggableFeature> {
		
}
