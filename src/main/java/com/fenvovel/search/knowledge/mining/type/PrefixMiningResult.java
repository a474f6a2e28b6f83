/*
 * Holds the outcome of prefix mining: a place percentage and a street percentage, both set by the
 * constructor and changeable through setters, plus an optional list of prefix records.
 */
package com.fenvovel.search.knowledge.mining.type;

import java.util.List;

public class PrefixMiningResult {
	double palcePercentage;
	double streetPercentage;
	/**
	 * The constructor does not set this, so it stays null until setPrefixRecordList is called.
	 */
	List<PrefixRecord> prefixRecordList;
	
	public PrefixMiningResult(double palcePercentage, double streetPercentage) {
		super();
		this.palcePercentage = palcePercentage;
		this.streetPercentage = streetPercentage;
	}
	
	public double getPalcePercentage() {
		return palcePercentage;
	}
	
	public void setPalcePercentage(double palcePercentage) {
		this.palcePercentage = palcePercentage;
	}
	
	public double getStreetPercentage() {
		return streetPercentage;
	}
	
	public void setStreetPercentage(double streetPercentage) {
		this.streetPercentage = streetPercentage;
	}

	@Override
	public String toString() {
		// The record list is left out of this text.
		return "PrefixMiningResult [palcePercentage=" + palcePercentage
				+ ", streetPercentage=" + streetPercentage + "]";
	}

	public List<PrefixRecord> getPrefixRecordList() {
		return prefixRecordList;
	}

	public void setPrefixRecordList(List<PrefixRecord> prefixRecordList) {
		this.prefixRecordList = prefixRecordList;
	}	
	
}
