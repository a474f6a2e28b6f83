/*
 * Records which countries write the street type before the street name; only Italy, France and
 * Spain are listed, all as Prefix.
 */
package com.fenvovel.query.knowledge.address.street;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.HashMap;
import java.util.Map;

public class StreetTypePositionHelper {
    enum StreetTypePosition {
        Prefix, Suffix
    }

    public static Map<ACCountry, StreetTypePosition> streetTypePositionByCountry = new HashMap<ACCountry, StreetTypePosition>();

    static {
        streetTypePositionByCountry.put(ACCountry.ITALY,
                StreetTypePosition.Prefix);
        streetTypePositionByCountry.put(ACCountry.FRANCE,
                StreetTypePosition.Prefix);
        streetTypePositionByCountry.put(ACCountry.SPAIN,
                StreetTypePosition.Prefix);
    }

    /**
     * Any unlisted country, including null, gives false, because the map lookup then returns null.
     */
    public static boolean isPrefixStreetTypePosition(ACCountry country) {
        StreetTypePosition stp = streetTypePositionByCountry.get(country);
        return stp != null && stp == StreetTypePosition.Prefix;
    }

}
