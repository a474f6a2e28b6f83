/*
 * Classifies a geocoded result by its policy string, compared case-insensitively. "ADDRESS_EXACT"
 * gives FULL_NAME. "ADDRESS_BODY_EXACT" gives STREET_BODY_ONLY or STREET_BODY_DIFF_TYPE, chosen
 * from the request's standardized street types. Any other policy gives UNKNOWN.
 */
package com.fenvovel.onboard.search.address.datatype;

import org.apache.commons.lang.StringUtils;

public enum GeoCodingDetectType {
    FULL_NAME,
    STREET_BODY_ONLY,
    STREET_BODY_DIFF_TYPE,
    UNKNOWN;

    public static GeoCodingDetectType parse(GeoCodingRequest req, GeoCodedAddress geo) {
        String policy = geo.getPolicy();
        if(policy.equalsIgnoreCase("ADDRESS_BODY_EXACT")) {
            // Any exception while reading the standardized street is swallowed, for example a null
            // street, and the method falls through to UNKNOWN.
            try {
                // Body-only needs both prefix and suffix street types empty; if either one is
                // present the result is STREET_BODY_DIFF_TYPE.
                if(StringUtils.isEmpty(req.getStdAddress().getStreet().getPrefixStreetType()) && StringUtils.isEmpty(req.getStdAddress().getStreet().getSuffixStreetType())) {
                    return STREET_BODY_ONLY;
                }
                else {
                    return STREET_BODY_DIFF_TYPE;
                }
            }
            catch(Exception e) {
                // do nothing
            }
        }
        else if(policy.equalsIgnoreCase("ADDRESS_EXACT")) {
            return FULL_NAME;
        }
        return UNKNOWN;
    }
}
