/*
 * Builds a weighted graph of tag nodes between a fixed start node and end node, from a table of
 * {tag name, name} rows and a table of {prob, tag[, tag]} paths. initialize must run before
 * getStartNode or getEndNode is used; until then both return null.
 */
package com.fenvovel.onboard.search.wordsuggestion.graph;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.HashMap;
import java.util.Map;

public class TransferGraph {

	private TransferNode startNode = null; // entry point for search
	private TransferNode endNode = null;
	
	private Map<Tag, TransferNode> mapNodes = null;

	public TransferGraph() {}
	
	public void initialize(String[][] nodes, String[][] weightPaths)
	{
		startNode = new TransferNode(Tag.GRAPH_START, "start");
		endNode = new TransferNode(Tag.GRAPH_END,"end");
		
		// initialize nodes
		mapNodes = new HashMap<Tag, TransferNode>();
		
		for (String nodeInfo[] : nodes)
		{
			TransferNode node = new TransferNode();
			node.setType(Tag.valueOf(nodeInfo[0]));
			node.setName(nodeInfo[1]);
			mapNodes.put(node.getTag(), node);
		}
		
		// initialize paths
		for (String pathInfo[] : weightPaths)
		{
			float prob = Float.parseFloat(pathInfo[0]);
			Tag firstTag = Tag.valueOf(pathInfo[1]);

			startNode.addNextNode(mapNodes.get(firstTag), prob);
			
			// Every edge on the path gets the same prob, and addNextNode keeps the larger prob on
			// a repeat, so {1.0, A} followed by {0.3, A, B} leaves start to A at 1.0.
			if (pathInfo.length < 3)
			{
				mapNodes.get(firstTag).addNextNode(endNode, prob);
			}
			else 
			{
				mapNodes.get(firstTag).addNextNode(mapNodes.get(Tag.valueOf(pathInfo[2])), prob);
				mapNodes.get(Tag.valueOf(pathInfo[2])).addNextNode(endNode, prob);
			}
		}
	}
	
	public TransferNode getStartNode()
	{
		return startNode;
	}


	public TransferNode getEndNode() {
		return endNode;
	}
}
