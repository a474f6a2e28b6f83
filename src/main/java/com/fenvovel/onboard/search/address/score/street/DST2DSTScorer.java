/*
 * Compares the suffix street types of two streets, each paired with the suffix type of its
 * standardized body from the region's StdCacheManager cache. Ordered equality tests return the
 * first matching score.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;

public class DST2DSTScorer extends ComponentScorer {
    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        Street streetStd = StdCacheManager.getRegionCache(country, language).getStdStreet(street.getBody(), street.isRouteNumber());
        String st = street.getSuffixStreetType();
        String st_std = streetStd.getSuffixStreetType();

        Street streetTargetStd = StdCacheManager.getRegionCache(country, language).getStdStreet(targetStreet.getBody(), targetStreet.isRouteNumber());

        String st_t = targetStreet.getSuffixStreetType();
        String st_t_std = streetTargetStd.getSuffixStreetType();

        // Unlike the prefix-type rules in DPT2DPTScorer, a standardized-only match (0.26) ranks
        // above a raw-only match (0.2). A full match gives 1, crossed pairs 0.28, one crossed pair
        // 0.18, and none 0.
        if (st.equals(st_t) && st_std.equals(st_t_std))
            return 1f;
        else if (st.equals(st_t_std) && st_std.equals(st_t))
            return 0.28f;
        else if (st_std.equals(st_t_std))
            return 0.26f;
        else if (st.equals(st_t))
            return 0.2f;
        else if (st.equals(st_t_std))
            return 0.18f;
        else if (st_std.equals(st_t))
            return 0.18f;
        else
            return 0f;
    }
}
