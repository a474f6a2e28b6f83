/*
 * Scores the prefix and suffix directions of two streets against each other, and the first
 * matching rule wins: both positions equal gives 1.0, swapped gives 0.22, one position equal gives
 * 0.08, and nothing shared gives 0.02.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;

public class DD2DDScorer extends ComponentScorer {

    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        String pd = street.getPrefixDirection();
        String sd = street.getSuffixDirection();
        String pd_t = targetStreet.getPrefixDirection();
        String sd_t = targetStreet.getSuffixDirection();
        // Order matters: the swap test runs before the single matches. The final else (0.06) is
        // reached only when one direction equals the other street's opposite position without a
        // full swap, e.g. N/S against S/E.
        if (pd.equals(pd_t) && sd.equals(sd_t))
            return 1.0f;
        else if (pd.equals(sd_t) && sd.equals(pd_t))
            return 0.22f;
        else if (pd.equals(pd_t))
            return 0.08f;
        else if (sd.equals(sd_t))
            return 0.08f;
        else if (!pd.equals(pd_t) && !pd.equals(sd_t) && !sd.equals(pd_t) && !sd.equals(sd_t))
            return 0.02f;
        else
            return 0.06f;
    }
}
