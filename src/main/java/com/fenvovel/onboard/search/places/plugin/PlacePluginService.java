package com.fenvovel.onboard.search.places.plugin;

import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPluginService;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

/**
 * Provides a loosely extendable services for any possible addition feature on
 * the top of place search.
 */
public class PlacePluginService
		extends
		SearchFlowPluginService<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse, PlacePluggableFeature> {
	
	/**
	 * Gets the single instance of this class.
	 * 
	 * @return single instance of PlacePluginService
	 */
	public static PlacePluginService getInstance() {
		return PlacePluginServiceLazyHolder.INSTANCE;
	}
	
	/**
	 * Lazy Holder
	 */
	private static class PlacePluginServiceLazyHolder {
		/**
		 * The holder class is initialized only on the first getInstance call, and JVM class
		 * initialization guarantees the constructor runs once even under concurrent calls, without
		 * explicit locking.
		 */
		private static final PlacePluginService INSTANCE = new PlacePluginService();
	}
}
