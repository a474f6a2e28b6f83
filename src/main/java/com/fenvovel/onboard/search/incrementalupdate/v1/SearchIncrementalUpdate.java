/*
 * Contract for preparing an incremental update of POI or address search indexes. Each path map is
 * keyed by space id, and each call reports its result as a boolean.
 */
package com.fenvovel.onboard.search.incrementalupdate.v1;

import java.util.Map;

public interface SearchIncrementalUpdate {
	@Deprecated
	public boolean initialize(
		SearcherType searchType,
		Map<String, String> currentPathMap,
		Map<String, String> workPathMap);
	
	/**
	 * Variant that also takes one meta file per space.
	 */
	public boolean prepare(SearcherType searchType,
                           Map<String, String> metaNameMap,
                           Map<String, String> downloadPathMap,
                           Map<String, String> currentPathMap, Map<String, String> workPathMap);
	
	public boolean prepare(SearcherType searchType,
                           Map<String, String> downloadPathMap,
                           Map<String, String> currentPathMap, Map<String, String> workPathMap);
}
