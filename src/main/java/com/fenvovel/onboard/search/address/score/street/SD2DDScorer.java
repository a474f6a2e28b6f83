/*
 * Scores one direction component of the source, chosen at construction, against a target that has
 * both prefix and suffix directions.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;

public class SD2DDScorer extends ComponentScorer {
    private StreetScoreComponent component;
    public SD2DDScorer(StreetScoreComponent component){
        this.component = component;
    }

    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        String direction = getComponentStr(component, street);

        String pd_t = targetStreet.getPrefixDirection();
        String sd_t = targetStreet.getSuffixDirection();

        // A direction equal to both target positions returns 0.32. A one-sided match returns 0.3
        // when the source has a non-empty prefix direction; otherwise it returns 0.29 for the
        // target prefix and 0.31 for the target suffix. No match returns 0.1.
        if (direction.equals(pd_t) && direction.equals(sd_t))
            return 0.32f;
        else if (direction.equals(pd_t)) {
            if(!street.getPrefixDirection().isEmpty()) {
                return 0.3f;
            }
            return 0.29f;
        }
        else if (direction.equals(sd_t)) {
            if(!street.getPrefixDirection().isEmpty()) {
                return 0.3f;
            }
            return 0.31f;
        }
        else
            return 0.1f;
    }
}
