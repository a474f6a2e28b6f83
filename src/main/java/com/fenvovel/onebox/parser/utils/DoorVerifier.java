/*
 * Reports whether a string reads as a door number or a door range in any of the given countries.
 * match delegates to the list overload, which returns true at the first country whose per-country
 * check passes. That check asks the door-number identifier first and the door-range identifier
 * only if the number check fails.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.doornumber.extend.DoorMatchedStatus;
import com.fenvovel.query.knowledge.address.doornumber.extend.ExtendDoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.doornumber.extend.ExtendDoorRangeIdentifier;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class DoorVerifier {
    /**
     * Both identifiers must report a weight strictly above this value, so a weight of exactly
     * 0.002 is not a match.
     */
    private static final float ConfidenceThreshold = 0.002F;

    private DoorVerifier(){
        throw new IllegalStateException("Utility class");
    }

    public static boolean match(List<ACCountry> acCountries, String door) {
        return extendMatch(acCountries, door);
    }

    private static boolean extendMatch(List<ACCountry> acCountries, String door) {
        // A null or empty country list gives false without calling either identifier.
        if (CollectionUtils.isEmpty(acCountries)) {
            return false;
        }

        for (ACCountry acCountry : acCountries) {
            if (extendMatch(acCountry, door))
                return true;
        }

        return false;
    }

    private static boolean extendMatch(ACCountry acCountry, String door){
        DoorMatchedStatus matched = ExtendDoorNumberIdentifier.isDoorNumber(acCountry, door);
        if (null != matched && matched.getWeight() > ConfidenceThreshold)
            return true;

        matched = ExtendDoorRangeIdentifier.isDoorRange(acCountry, door);
        return null != matched && matched.getWeight() > ConfidenceThreshold;
    }
}
