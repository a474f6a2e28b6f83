/*
 * Scores a source with prefix and suffix routes against a target's prefix route. The result is
 * PTR2PTRScorer's prefix score weighted at 0.75 of the whole, plus 0.02 when the source suffix
 * route equals the target prefix route.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;

public class PTRSTR2PTRScorer extends ComponentScorer {
    private PTR2PTRScorer highwayPrefixComponentScorer = new PTR2PTRScorer();
    private static final float weight_prefix = 0.75f;
    private static final float weight_suffix = 0.25f;

    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        // str_t is read from the target's PT_ROUTE component, not ST_ROUTE.
        String str_t = getComponentStr(StreetScoreComponent.PT_ROUTE, targetStreet);
        String str = getComponentStr(StreetScoreComponent.ST_ROUTE, street);

        float score = highwayPrefixComponentScorer.calcScore(country, language, street, targetStreet) * weight_prefix / (weight_prefix + weight_suffix);
        score += str.equals(str_t) ? 0.02f : 0f;

        return score;
    }
}
