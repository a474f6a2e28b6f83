/*
 * Scores prefix route strings: the source is compared with a target that has prefix and suffix
 * routes. PTR2PTRScorer's weighted prefix score is reused, plus a small bonus for a cross match.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;

public class PTR2PTRSTRScorer extends ComponentScorer {
    private PTR2PTRScorer highwayPrefixComponentScorer = new PTR2PTRScorer();
    private static final float weight_prefix = 0.75f;
    private static final float weight_suffix = 0.25f;

    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        String pr = getComponentStr(StreetScoreComponent.PT_ROUTE, street);
        String str_t = getComponentStr(StreetScoreComponent.ST_ROUTE, targetStreet);

        // The weight share is 0.75 / (0.75 + 0.25) = 0.75, so a full prefix match gives 0.75, or
        // 0.77 when the source prefix route equals the target suffix route.
        float score = highwayPrefixComponentScorer.calcScore(country, language, street, targetStreet) * weight_prefix / (weight_prefix + weight_suffix);
        score += pr.equals(str_t) ? 0.02f : 0f;

        return score;
    }
}
