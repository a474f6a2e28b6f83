package com.fenvovel.onboard.search.wordsuggestion.graph;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/*
 * A graph walker to find out the score for the entry-path.
 *    Pred -> CurrentNode -> Next -> Next of Next
 */
public class TransferGraphWalker {

	private TransferGraph graph = null;

	public TransferGraphWalker(TransferGraph graph)
	{
		this.graph = graph;
	}

	/**
	 * @param tags
	 *            the entry of a tag sequence which will start from TransferGraph StartNode.
	 *            Return valid PATH SCORE for every valid path
	 */
	public List<TransferGraphResult> getPaths(List<Tag> tags)
	{
		// Returns null for a missing graph or an empty tag list, not an empty list.
		if (null == graph || CollectionUtils.isEmpty(tags)) return null;

		TransferNode currentNode = graph.getStartNode();
		TransferGraphResult curResult = new TransferGraphResult();

		// Example: [TOP_BRAND, CITY] gives score 1.0 * 0.3 = 0.3. The final transfer to END is
		// never multiplied in.
		for (Tag tag : tags)
		{
			// ANY expands every successor of the current node, and any tags after it are ignored.
			if(tag.equals(Tag.ANY)) // will create transfer graph from here
			{
				return createNextLevelResults(currentNode, curResult);
			}
			
			TransferNodeInfo nextInfo = currentNode.getNextNode(tag);
			if (null == nextInfo)
			{
				// A tag with no transfer from the current node makes the whole sequence invalid.
				return null;
			}
			curResult.addNextNodeInfo(nextInfo);

			currentNode = nextInfo.getNode();
		}

		// add return graph results
		return Arrays.asList(curResult);
	}
	
	private List<TransferGraphResult> createNextLevelResults(TransferNode currentNode, TransferGraphResult curResult)
	{
		List<TransferNodeInfo> nextNodeInfo = currentNode.getNextNodes();
		List<TransferGraphResult> results = new ArrayList<TransferGraphResult>();
		
		for (TransferNodeInfo nextNodeTmp : nextNodeInfo)
		{
			// Reaching END adds curResult itself, not a copy, and leaves its score unchanged.
			if(nextNodeTmp.getNode().getTag().equals(Tag.GRAPH_END))
			{
				results.add(curResult);
			}
			else
			{
				TransferGraphResult newResult = curResult.clone();
				newResult.addNextNodeInfo(nextNodeTmp);
				
				results.add(newResult);
			}
		}
		
		return results;
	}
}
