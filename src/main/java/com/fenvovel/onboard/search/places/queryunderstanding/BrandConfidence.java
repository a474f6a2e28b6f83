/*
 * Holds one chain match: chain id, best-matching label and confidence, all set at construction.
 * Label confidence and a label tag query can be filled in later through setters.
 * BrandTagUnderstander reads lists of these and keeps the highest confidence per chain id.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.search.onebox.TagQuery;

public class BrandConfidence {

	private double confidence;
	private String bestMatchLabel;
	private String chainId;
	/**
	 * Stays 0.0 until setLabelConfidence is called; it is separate from confidence.
	 */
	private double labelConfidence;
	private TagQuery labelTagQuery;
	public BrandConfidence(String chainId, String bestMatchLabel, double confidence){
		this.chainId = chainId;
		this.bestMatchLabel = bestMatchLabel;
		this.confidence = confidence;
	}
	
	public double getConfidence() {
		return confidence;
	}

	public String getBestMatchLabel() {
		return bestMatchLabel;
	}

	public String getChainId() {
		return chainId;
	}

	
	public double getLabelConfidence() {
		return labelConfidence;
	}

	public void setLabelConfidence(double labelConfidence) {
		this.labelConfidence = labelConfidence;
	}
	
	public void setBestMatchLabel(String bestMatchLabel) {
		this.bestMatchLabel = bestMatchLabel;
	}

	public TagQuery getLabelTagQuery() {
		return labelTagQuery;
	}

	public void setLabelTagQuery(TagQuery labelTagQuery) {
		this.labelTagQuery = labelTagQuery;
	}	
	
}
