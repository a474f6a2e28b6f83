/*
 * Contract for one layer's incremental update: initialise with a root, context and tag, then query
 * spaces, prepare change sets, clean up and size spaces.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2;

import java.util.Map;

public interface SearchIncrementalUpdate
{
	public Map<String, String> initialise(String rootPath, String context, String transactionTag);	

	public SpaceInfo[] getSpaceInfo(String params);
	
	public PrepareResponse prepare(ChangeSetInfo[] params, String transactionTag);

	public Status cleanup(String params);
		
	public long getTotalSpaceSize(String params, long coreSize, String version);
	
	public IncrementalUpdateService.LayerType getLayer();
}
