/*
 * Compares the prefix street types of two streets, each paired with the prefix type of its
 * standardized body from the region's StdCacheManager cache. Ordered equality tests return the
 * first matching score.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;

public class DPT2DPTScorer extends ComponentScorer {

    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        Street streetStd = StdCacheManager.getRegionCache(country, language).getStdStreet(street.getBody(), street.isRouteNumber());
        String pt = street.getPrefixStreetType();
        String pt_std = streetStd.getPrefixStreetType();

        Street streetTargetStd = StdCacheManager.getRegionCache(country, language).getStdStreet(targetStreet.getBody(), targetStreet.isRouteNumber());

        String pt_t = targetStreet.getPrefixStreetType();
        String pt_t_std = streetTargetStd.getPrefixStreetType();

        // Raw and standardized both equal returns 1, crossed pairs 0.28, raw only 0.26, and
        // standardized only 0.12. A single crossed pair gives 0.05, and nothing shared gives 0.
        if (pt.equals(pt_t) && pt_std.equals(pt_t_std))
            return 1f;
        else if (pt.equals(pt_t_std) && pt_std.equals(pt_t))
            return 0.28f;
        else if (pt.equals(pt_t))
            return 0.26f;
        else if (pt_std.equals(pt_t_std))
            return 0.12f;
        else if (pt.equals(pt_t_std))
            return 0.05f;
        else if (pt_std.equals(pt_t))
            return 0.05f;
        else
            return 0f;
    }
}
