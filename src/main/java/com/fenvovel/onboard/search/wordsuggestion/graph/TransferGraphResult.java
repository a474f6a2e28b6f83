/*
 * Accumulates one walk through the transfer graph: the tags visited, each step's prob, the last
 * tag and the running product of the probs. clone copies both lists, so a walk can branch into
 * several results that share no lists.
 */
package com.fenvovel.onboard.search.wordsuggestion.graph;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.ArrayList;
import java.util.List;

public class TransferGraphResult {

	private List<Tag> tagInfo = new ArrayList<Tag>();
	private Tag lastTag = Tag.UNKNOWN;
	private List<Float> pathScore = new ArrayList<Float>(); // score path on each level of the tree
	/**
	 * Starts at 1.0 and is multiplied by each step's prob, so steps of 1.0 and 0.3 give 0.3.
	 */
	private float score = 1.0f;

	public String toString()
	{
		return "\n" + "[tagInfo=" + tagInfo + ", lastTag=" + lastTag + ", pathScore=" + pathScore + ", score="
		        + score + "]";
	}

	public TransferGraphResult clone()
	{
		TransferGraphResult res = new TransferGraphResult();
		res.tagInfo = new ArrayList<Tag>(this.tagInfo);
		res.pathScore = new ArrayList<Float>(this.pathScore);
		res.lastTag = lastTag;
		res.score = score;

		return res;
	}
	
	public void addNextNodeInfo(TransferNodeInfo nextNodeInfo)
	{
		// A null step is ignored and leaves the result unchanged.
		if (null == nextNodeInfo) return;
		
		tagInfo.add(nextNodeInfo.getNode().getTag());
		pathScore.add(nextNodeInfo.getProb());

		lastTag = nextNodeInfo.getNode().getTag();
		score *= nextNodeInfo.getProb();
	}
	

	public List<Tag> getTagInfoList()
	{
		return tagInfo;
	}

	public Tag getLastTag()
	{
		return lastTag;
	}

	public List<Float> getPathScoreList() {
		return pathScore;
	}

	public float getPathScore()
	{
		return score;
	}
}
