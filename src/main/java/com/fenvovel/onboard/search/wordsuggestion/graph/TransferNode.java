/*
 * A graph node holding its tag, a name and an ordered list of outgoing edges, each a
 * TransferNodeInfo carrying a prob. Edges are found by the target's tag with a linear scan, so
 * when edges are added only through addNextNode a node holds at most one edge per target tag.
 */
package com.fenvovel.onboard.search.wordsuggestion.graph;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.ArrayList;
import java.util.List;

public class TransferNode {
	private Tag tag = Tag.UNKNOWN;
	private List<TransferNodeInfo> nextNodes = null;

	private String name = null;
	
	TransferNode()
	{
		nextNodes = new ArrayList<TransferNodeInfo>();
		this.name = new String();
	}
	
	TransferNode(Tag tag, String name)
	{
		nextNodes = new ArrayList<TransferNodeInfo>();
		this.name = name;
		this.tag = tag;
	}
	
	public void addNextNode(TransferNode next, float weight)
	{
		TransferNodeInfo curInfo = getNextNode(next.getTag());
		
		// A new target tag appends an edge, while a repeated one can only raise the stored prob:
		// 0.3 then 0.5 gives 0.5, and 0.5 then 0.3 keeps 0.5.
		if (null == curInfo)
		{
			nextNodes.add(new TransferNodeInfo(next, weight));
		}
		else // if already exists, assign the highest score
		{
			if (weight > curInfo.getProb())
			{
				curInfo.setProb(weight);
			}
		}
	}
	
	public List<TransferNodeInfo> getNextNodes() {
		return nextNodes;
	}

	public Tag getTag() {
		return tag;
	}

	public void setType(Tag tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public TransferNodeInfo getNextNode(Tag nextTag)
	{
		for (TransferNodeInfo nextInfo : nextNodes)
		{
			if (nextInfo.getNode().getTag().equals(nextTag))
				return nextInfo;
		}
		
		return null;
	}
	
	public List<Tag> getNextNodeTags()
	{
		List<Tag> nextTags = new ArrayList<Tag>();
		for (TransferNodeInfo nextNode : nextNodes)
		{
			nextTags.add(nextNode.getNode().getTag());
		}
		return nextTags;
	}
}
