/*
 * Holds, per long key, a set of GeoCode values and prints them as one delimited string; callers
 * fill the map through the getter, which hands out the live field.
 */
package com.fenvovel.onboard.index.address.xstreet;

import com.fenvovel.address.common.datatype.GeoCode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class XStreet {
    private Map<Long, Set<GeoCode>> xpoints = new HashMap<>();

    public Map<Long, Set<GeoCode>> getXpoints() {
        return xpoints;
    }

    @Override
    public String toString() {
        // Each entry becomes its key followed by each code's string form, comma-separated and
        // closed by "|", in HashMap order; a key 7 with codes a and b gives "7,a,b|".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Long, Set<GeoCode>> entry : xpoints.entrySet()) {
            sb.append(entry.getKey())
            .append(",")
            .append(StringUtils.join((Collection) entry.getValue(), ","))
            .append("|");
        }
        return sb.toString();
    }
}
