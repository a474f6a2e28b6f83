/*
 * Records which address parts to leave out of a displayed address, as one boolean flag per part
 * that starts false. A filter is made through builder() or buildFilter, which maps a list of
 * excluded address types onto the flags. The exclude methods only set flags to true and return the
 * same object, so calls chain and no exclusion can be undone. Readers then query each flag through
 * its getter.
 */
package com.fenvovel.query.knowledge.address;

import java.util.List;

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
	 * Private so that instances come only from builder() or buildFilter; builder() hands back a
	 * fresh mutable filter rather than a separate builder type.
	 */
	private DisplayFilter(){
		
	}

	public static DisplayFilter builder() {
		return new DisplayFilter();
	}
	
    /**
     * A null list yields a filter with nothing excluded, and types outside the eight handled ones
     * are skipped. Repeated entries are harmless because each flag is only set true. For example,
     * [city, zipcode] sets only the city and postal-code flags. A null element would throw on the
     * equals call.
     */
    public static DisplayFilter buildFilter(List<com.fenvovel.entity.service.model.v4.AddressType> excludedAddressType){
        DisplayFilter displayFilter = DisplayFilter.builder();
        if(excludedAddressType != null) {
            for (com.fenvovel.entity.service.model.v4.AddressType adminType : excludedAddressType) {
                if (adminType.equals(com.fenvovel.entity.service.model.v4.AddressType.country)) {
                    displayFilter.excludeCountry();
                } else if (adminType.equals(com.fenvovel.entity.service.model.v4.AddressType.state)) {
                    displayFilter.excludeState();
                } else if (adminType.equals(com.fenvovel.entity.service.model.v4.AddressType.city)) {
                    displayFilter.excludeCity();
                } else if (adminType.equals(com.fenvovel.entity.service.model.v4.AddressType.county)) {
                    displayFilter.excludeCounty();
                } else if (adminType.equals(com.fenvovel.entity.service.model.v4.AddressType.street)) {
                    displayFilter.excludeStreet();
                } else if (adminType.equals(com.fenvovel.entity.service.model.v4.AddressType.locality)) {
                    displayFilter.excludeLocality();
                } else if (adminType.equals(com.fenvovel.entity.service.model.v4.AddressType.zipcode)) {
                    displayFilter.excludePostalCode();
                }else  if (adminType.equals(com.fenvovel.entity.service.model.v4.AddressType.door)) {
                    displayFilter.excludeDoor();
                }
            }
        }
        return displayFilter;
    }

	/**
	 * Each exclude method returns this so calls chain, as in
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
