/*
 * Tells whether a street name is an interchange, only while the current region is TW: the trimmed
 * name must end with the Chinese suffix or, ignoring case, with 'interchange'.
 */
package com.fenvovel.query.knowledge.address.street;

import com.fenvovel.address.common.datatype.Region;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class InterchangeStreetIdentifier {
    public static boolean identifyInterchangeStreet(String streetName) {
        if (StringUtils.isEmpty(streetName) || !Region.is(Region.TW)) {
            return false;
        }

        return streetName.trim().endsWith("交流道")
                || streetName.trim().toLowerCase(Locale.ROOT)
                .endsWith("interchange");
    }
}
