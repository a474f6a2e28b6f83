/*
 * Scores a street that has prefix and suffix directions against one direction component of the
 * target, chosen at construction and read through getComponentStr.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;

public class DD2SDScorer extends ComponentScorer {
    private StreetScoreComponent component;
    public DD2SDScorer(StreetScoreComponent component){
        this.component = component;
    }

    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        String tar_direction = getComponentStr(component, targetStreet);
        String pd = street.getPrefixDirection();
        String sd = street.getSuffixDirection();

        // Position is ignored: a match on either source direction gives 0.18, otherwise 0.06.
        if (tar_direction.equals(pd) || tar_direction.equals(sd)) {
            return 0.18f;
        } else {
            return 0.06f;
        }
    }
}
