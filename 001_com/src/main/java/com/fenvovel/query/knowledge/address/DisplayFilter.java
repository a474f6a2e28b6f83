package com.fenvovel.query.knowledge.address;

/**
 * Records which address parts to leave out of display. Every flag starts false, so a fresh filter
 * excludes nothing.
 */
public class DisplayFilter {
	private boolean isStreetExcluded = false;

	private boolean isCountryExcluded = false;

	private boolean isLocalityExcluced = false;

	private boolean isCityExcluded = false;

	private boolean isStateExcluded = false;

	private boolean isDoorExcluded = false;

	private boolean isPostalCodeExcluded = false;

	private boolean isCountyExcluded = false;
	
	/**
	 * Private, so instances come only from builder().
	 */
	private DisplayFilter(){
		
	}

	public static DisplayFilter builder() {
		return new DisplayFilter();
	}
	
	/**
	 * Each exclude call sets its flag for good and returns this for chaining, e.g.
	 * builder().excludeStreet().excludeDoor().
	 */
	public DisplayFilter excludeStreet(){
		this.isStreetExcluded = true;
		return this;
	}
	
	public DisplayFilter excludeCountry(){
		this.isCountryExcluded = true;
		return this;
	}
	
	public DisplayFilter excludeLocality(){
		this.isLocalityExcluced = true;
		return this;
	}
	
	public DisplayFilter excludeCity(){
		this.isCityExcluded = true;
		return this;
	}
	
	public DisplayFilter excludeState(){
		this.isStateExcluded = true;
		return this;
	}
	
	public DisplayFilter excludeDoor(){
		this.isDoorExcluded = true;
		return this;
	}
	
	public DisplayFilter excludePostalCode(){
		this.isPostalCodeExcluded = true;
		return this;
	}
	
	public DisplayFilter excludeCounty(){
		this.isCountyExcluded = true;
		return this;
	}
	
	public boolean isStreetExcluded() {
		return isStreetExcluded;
	}

	public boolean isCountryExcluded() {
		return isCountryExcluded;
	}

	public boolean isLocalityExcluced() {
		return isLocalityExcluced;
	}

	public boolean isCityExcluded() {
		return isCityExcluded;
	}

	public boolean isStateExcluded() {
		return isStateExcluded;
	}

	public boolean isDoorExcluded() {
		return isDoorExcluded;
	}

	public boolean isPostalCodeExcluded() {
		return isPostalCodeExcluded;
	}

	public boolean isCountyExcluded() {
		return isCountyExcluded;
	}

}
