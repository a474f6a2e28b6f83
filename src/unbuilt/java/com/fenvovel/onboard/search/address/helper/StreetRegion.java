/*
 * Pairs a country and a state taken from a space code, and compares them ignoring case so that the
 * object can serve as a map key.
 */
package com.fenvovel.onboard.search.address.helper;

import com.fenvovel.onboard.commons.utils.SpaceIdUtils;

import org.apache.commons.lang.StringUtils;

public class StreetRegion {
    private String country;
    private String region;

    private static final String DELIMITER = "_";
    public StreetRegion(){
    }
    /**
     * Both fields come from the single space code computed from country and spelling.
     */
    public StreetRegion(String country, String spelling) {
        String code = SpaceIdUtils.getSpaceCode(country, spelling);
        this.country = SpaceIdUtils.getCountryFromSpaceCode(code);
        this.region = SpaceIdUtils.getStateFromSpaceCode(code);
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    @Override
    public int hashCode() {
        // Joins the lower-cased parts with an underscore, matching the case-insensitive equals so
        // that equal regions hash alike.
        return (StringUtils.lowerCase(country) + DELIMITER + StringUtils.lowerCase(region)).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Dereferences this object's country and region, so both must be non-null; the no-argument
        // constructor leaves them null.
        if (obj instanceof StreetRegion) {
            return country.equalsIgnoreCase(((StreetRegion) obj).country)
                    &&
                    region.equalsIgnoreCase(((StreetRegion) obj).region);
        }
        return false;
    }

    @Override
    public String toString() {
        return "StreetRegion [country=" + country + ", region=" + region + "]";
    }
}
