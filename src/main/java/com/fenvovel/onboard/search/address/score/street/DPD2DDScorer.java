/*
 * Scores a source street whose prefix direction is paired with that of its standardized body,
 * looked up in the region's StdCacheManager cache, against a target with prefix and suffix
 * directions. The first matching rule wins.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;

public class DPD2DDScorer extends ComponentScorer {
    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        Street streetStd = StdCacheManager.getRegionCache(country, language).getStdStreet(street.getBody(), street.isRouteNumber());
        String pd_std = streetStd.getPrefixDirection();
        String pd = street.getPrefixDirection();
        String pd_t = targetStreet.getPrefixDirection();
        String sd_t = targetStreet.getSuffixDirection();

        // Raw prefix to target prefix together with standardized prefix to target suffix returns
        // 0.24, and the crossed pairing returns 0.12. Single matches follow, and no match at all
        // returns 0.024.
        if (pd.equals(pd_t) && pd_std.equals(sd_t))
            return 0.24f;
        else if (pd.equals(sd_t) && pd_std.equals(pd_t))
            return 0.12f;
        else if (pd.equals(pd_t))
            return 0.1f;
        else if (pd_std.equals(sd_t))
            return 0.08f;
        else if (pd.equals(sd_t))
            return 0.072f;
        else if (pd_std.equals(pd_t))
            return 0.072f;
        else
            return 0.024f;
    }
}
