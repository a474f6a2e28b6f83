/*
 * Value object holding the country and region pair a street search covers. The constructor
 * canonicalizes both through the space-info lookup, and equality and hashing ignore case so that
 * regions deduplicate in hash sets and lists.
 */
package com.fenvovel.onboard.search.address.helper;

import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;

import org.apache.commons.lang.StringUtils;

public class StreetRegion {
    private String country;
    private String region;
    private static final String DELIMITER = "_";
    
    public StreetRegion() {}

    public StreetRegion(String country, String region) {
    	// The pair is resolved to a space code and read back; a blank country or state from that
    	// code falls back to the caller's value.
    	String spaceCode = SpaceInfoUtil.getInstance().getSpaceCode(country, region);
    	this.country = SpaceInfoUtil.getInstance().getCountry(spaceCode);
    	if(StringUtils.isBlank(this.country)){
    		this.country = country;
    	}
    	this.region = SpaceInfoUtil.getInstance().getState(spaceCode);
    	if(StringUtils.isBlank(this.region)){
    		this.region = region;
    	}
    }

    /**
     * @return the country
     */
    public String getCountry() {
        return country;
    }

    /**
     * @return the region
     */
    public String getRegion() {
        return region;
    }

    @Override
    public int hashCode() {
        // Lowercasing both parts keeps this consistent with the case-insensitive equals:
        // ("KR","Seoul") and ("kr","SEOUL") both hash "kr_seoul".
        return (StringUtils.lowerCase(country) + DELIMITER + StringUtils.lowerCase(region)).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StreetRegion) {
			return StringUtils.equalsIgnoreCase(this.country, ((StreetRegion) obj).country)
					&& StringUtils.equalsIgnoreCase(this.region, ((StreetRegion) obj).region);
        }
        return false;
    }

    @Override
    public String toString() {
        return "StreetRegion [country=" + country + ", region=" + region + "]";
    }
}
