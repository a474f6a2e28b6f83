/*
 * Classifies a one-box query. A run of word characters ending in V plus one digit from 2 to 4 is
 * an address ID, two decimal numbers separated by commas or whitespace are coordinates for reverse
 * geocoding, and anything else is a free-text address. Only the second number may carry minus
 * signs.
 */
package com.fenvovel.address.common.util;

import com.fenvovel.address.common.datatype.RequestType;

import java.util.regex.Pattern;

public class RequestUtils {
    private final static Pattern ADDRESS_ID_PATTERN = Pattern.compile("^\\w+V[2-4]{1}$");
    private final static Pattern LAT_LON = Pattern.compile("^(\\d+\\.\\d+)[,\\s]+([-]*\\d+\\.\\d+)$");

    public static RequestType identifyOneBoxType(String query) {
        if (ADDRESS_ID_PATTERN.matcher(query).matches()) {
            return RequestType.ADDRESS_ID;
        }
        if (LAT_LON.matcher(query).matches()) {
            return RequestType.RGC;
        }
        return RequestType.ONE_BOX_ADDRESS;
    }
}
