/*
 * Declares the contract for applying incremental updates to search indexes: each method takes
 * per-key path maps for one searcher type and reports success as a boolean.
 */
package com.fenvovel.onboard.incremental.v1;

import java.util.Map;

/**
 * All available methods of Search indexer incremental update
 */
public interface SearchIncrementalUpdate {
   public boolean prepare(SearcherType type, Map<String, String> downloadPathMap, Map<String, String> currentPathMap, Map<String, String> workingPathMap);
   public boolean prepare(SearcherType type, Map<String, String> metaFileNames, Map<String, String> downloadPathMap, Map<String, String> currentPathMap, Map<String, String> workingPathMap);
   
   @Deprecated
   public boolean initialize(SearcherType type, Map<String, String> currentPathMap, Map<String, String> workingPathMap);
}
