/*
 * Compares one direction component of the source with one of the target, both chosen at
 * construction, first by equality and then by substring containment.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;

public class SD2SDScorer extends ComponentScorer {
    StreetScoreComponent component1;
    StreetScoreComponent component2;

    public SD2SDScorer(StreetScoreComponent component1, StreetScoreComponent component2) {
        this.component1 = component1;
        this.component2 = component2;
    }

    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        String sd = getComponentStr(component1, street);
        String sd_t = getComponentStr(component2, targetStreet);

        // Exact match returns 1, source containing target 0.24, target containing source 0.22,
        // else 0.2. An empty string is contained in any other, so one empty side lands in a
        // containment case.
        if (sd.equals(sd_t))
            return 1f;
        else if (sd.contains(sd_t))
            return 0.24f;
        else if (sd_t.contains(sd))
            return 0.22f;
        else
            return 0.2f;
    }
}
