/*
 * Decides whether a query looks like a door number or a door range in any of the given countries.
 * Each country is tried in order, the number check before the range check, and the first weight
 * above the threshold makes the answer true. An empty or null country list gives false.
 */
package com.fenvovel.onebox.parser.commands.contextual.taggers;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.doornumber.extend.DoorMatchedStatus;
import com.fenvovel.query.knowledge.address.doornumber.extend.ExtendDoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.doornumber.extend.ExtendDoorRangeIdentifier;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class DoorVerifier {

    /**
     * A match needs a weight strictly above this value: a weight of exactly 0.002 is rejected.
     */
    private static final float ConfidenceThreshold = 0.002F;

    public static boolean match(List<ACCountry> countries, String query) {
        return extendMatch(countries, query);
    }

    private static boolean extendMatch(List<ACCountry> countries, String query) {
        if (CollectionUtils.isEmpty(countries)) {
            return false;
        }

        for (ACCountry country : countries) {
            if (extendMatch(country, query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The range identifier is consulted only when the number check returns null or a weight at or
     * below the threshold.
     */
    private static boolean extendMatch(ACCountry country, String query) {
        DoorMatchedStatus number = ExtendDoorNumberIdentifier.isDoorNumber(country, query);
        if (number != null && number.getWeight() > ConfidenceThreshold) {
            return true;
        }

        DoorMatchedStatus range = ExtendDoorRangeIdentifier.isDoorRange(country, query);
        if (range != null && range.getWeight() > ConfidenceThreshold) {
            return true;
        }

        return false;
    }

}
