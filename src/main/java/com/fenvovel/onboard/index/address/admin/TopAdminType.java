/*
 * Capital levels a top admin can carry. get maps a name to its constant without regard to case and
 * returns null when none matches.
 */
package com.fenvovel.onboard.index.address.admin;

public enum TopAdminType {
    COUNTRY_CAPITAL, STATE_CAPITAL, COUNTY_CAPITAL, CITY_CAPITAL, LOCALITY_CAPITAL;

    public static TopAdminType get(String value){
        for(TopAdminType topAdminType : values()){
            if(topAdminType.name().equalsIgnoreCase(value)){
                return topAdminType;
            }
        }
        return null;
    }
}
