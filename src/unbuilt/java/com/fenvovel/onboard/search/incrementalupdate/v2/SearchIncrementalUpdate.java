package com.fenvovel.onboard.search.incrementalupdate.v2;

/**
 * Interface for incremental update. This interface should be implemented for the layers: POI, Address, Insights.
 * 
 */
@Deprecated
public interface SearchIncrementalUpdate extends com.fenvovel.onboard.incremental.SearchIncrementalUpdate {
}
