/*
 * Value holder for street mining: an occurrence percentage and a prefix percentage, both set by
 * the constructor and changeable through setters, with toString printing both.
 */
package com.fenvovel.search.knowledge.mining.type;

public class StreetMiningResult {
	/**
	 * Stored as given; nothing checks the range, so negative values or values over 100 are kept.
	 */
	private double occurencePercentage;
	private double prefixPercentage;
	
	public StreetMiningResult(double occurencePercentage, double prefixPercentage) {
		super();
		this.occurencePercentage = occurencePercentage;
		this.prefixPercentage = prefixPercentage;
	}
	
	public double getOccurencePercentage() {
		return occurencePercentage;
	}
	
	public void setOccurencePercentage(double occurencePercentage) {
		this.occurencePercentage = occurencePercentage;
	}
	
	public double getPrefixPercentage() {
		return prefixPercentage;
	}
	
	public void setPrefixPercentage(double prefixPercentage) {
		this.prefixPercentage = prefixPercentage;
	}

	@Override
	public String toString() {
		return "StreetMiningResult [occurencePercentage=" + occurencePercentage
				+ ", prefixPercentage=" + prefixPercentage + "]";
	}
	
	
	
}
