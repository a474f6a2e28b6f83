/*
 * Scores two streets that each carry prefix and suffix route components. The PTR2PTRScorer prefix
 * score and an exact suffix match are blended by weight, cross-position matches add small bonuses,
 * and the total is capped at 1.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;

public class PTRSTR2PTRSTRScorer extends ComponentScorer {
    private PTR2PTRScorer highwayPrefixComponentScorer = new PTR2PTRScorer();
    private static final float weight_prefix = 0.8f;
    private static final float weight_suffix = 0.2f;

    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        String pr = getComponentStr(StreetScoreComponent.PT_ROUTE, street);
        String pr_t = getComponentStr(StreetScoreComponent.PT_ROUTE, targetStreet);

        String str = getComponentStr(StreetScoreComponent.ST_ROUTE, street);
        String str_t = getComponentStr(StreetScoreComponent.ST_ROUTE, targetStreet);

        // Example: a prefix score of 1 and equal suffixes give 0.8 + 0.2 = 1.0. Any cross bonus
        // (0.02 or 0.01) would push the sum past 1, which the cap below removes.
        float score = highwayPrefixComponentScorer.calcScore(country, language, street, targetStreet) * weight_prefix / (weight_prefix + weight_suffix) +
                (str.equals(str_t) ? 1f : 0f) * weight_suffix / (weight_prefix + weight_suffix)
                + (pr.equals(str_t) ? 0.02f : 0f) + (str.equals(pr_t) ? 0.01f : 0f);

        if (score > 1f)
            score = 1f;
        return score;
    }
}
