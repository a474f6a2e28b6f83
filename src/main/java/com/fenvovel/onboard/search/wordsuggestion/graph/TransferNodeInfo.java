/*
 * An outgoing edge: the target node plus its transfer prob, which TransferNode.addNextNode may
 * later raise through setProb.
 */
package com.fenvovel.onboard.search.wordsuggestion.graph;

public class TransferNodeInfo {
	private TransferNode node = null;
	private float prob = 0.0f; // transfer to next node's probability

	TransferNodeInfo(TransferNode node, float prob)
	{
		this.node = node;
		this.prob = prob;
	}

	public TransferNode getNode() {
		return node;
	}

	public void setProb(float prob) {
		this.prob = prob;
	}

	public float getProb() {
		return prob;
	}
	
}
