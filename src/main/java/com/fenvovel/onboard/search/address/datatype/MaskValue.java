/*
 * Maps a numeric string to a constant by ordinal: "1" gives CAPITAL_CITY and "2" gives
 * MUNICIPALITY. Null, empty or out-of-range values such as "3" or "-1" give NORMAL.
 */
package com.fenvovel.onboard.search.address.datatype;

import org.apache.commons.lang.StringUtils;

public enum MaskValue {
    NORMAL,
    CAPITAL_CITY,
    MUNICIPALITY;
    
    public static MaskValue parse(String str) {
        if(StringUtils.isEmpty(str)) {
            return NORMAL;
        }
        else {
            // A non-numeric string throws NumberFormatException here, and this method does not
            // catch it.
            int maskValue = Integer.parseInt(str);
            if(maskValue >= 0 && maskValue < values().length) {
                return values()[maskValue];
            }
        }
        return NORMAL;
    }
}
