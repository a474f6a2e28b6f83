package com.fenvovel.onboard.search.places.plugin;

/**
 * Place plugable feature
 */
public enum PlacePluggableFeature {
	/** Place HERE search */
	PLACE_HERE_SEARCH,
	
	/** Place HAC search by parking category */
	PLACE_HAC_PARKING_SEARCH, 
	
	/** Place HAC search by gas station category */
	PLACE_HAC_GAS_SEARCH,
	
	/** Place HERE Search by Category */
	PLACE_HERE_CATEGORY_SEARCH,

	/** Place detail search */
	PLACE_DETAIL_SEARCH,
	
	/** Place dedup online */
	PLACE_DEDUP_ONLINE;
	
}
