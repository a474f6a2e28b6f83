/*
 * Scores a street with prefix and suffix directions against a target whose prefix direction is
 * paired with the prefix direction of its standardized body, which comes from the region's
 * StdCacheManager cache. The source prefix and suffix are tested against both target values, and
 * the first hit wins.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;

public class DD2DPDScorer extends ComponentScorer {
    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        String pd = street.getPrefixDirection();
        String sd = street.getSuffixDirection();

        Street targetStreetStd = StdCacheManager.getRegionCache(country, language).getStdStreet(targetStreet.getBody(), targetStreet.isRouteNumber());
        String pd_t = targetStreet.getPrefixDirection();
        String pd_t_std = targetStreetStd.getPrefixDirection();

        // The same-order pairing (pd with the raw target prefix, sd with the standardized one)
        // returns 0.24, and the reversed pairing returns 0.12. After that, a raw prefix match
        // outranks the single standardized matches, and no match gives 0.02.
        if (pd.equals(pd_t) && sd.equals(pd_t_std))
            return 0.24f;
        else if (pd.equals(pd_t_std) && sd.equals(pd_t))
            return 0.12f;
        else if (pd.equals(pd_t))
            return 0.1f;
        else if (sd.equals(pd_t_std))
            return 0.08f;
        else if (sd.equals(pd_t))
            return 0.072f;
        else if (pd.equals(pd_t_std))
            return 0.072f;
        else
            return 0.02f;
    }
}
