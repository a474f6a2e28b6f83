/*
 * Compares prefix directions with both streets standardized. Each body is looked up in the
 * region's StdCacheManager cache, giving a raw and a standardized prefix per side, and a fixed
 * order of equality tests picks the score.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;

public class DPD2DPDScorer extends ComponentScorer {
    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        Street streetStd = StdCacheManager.getRegionCache(country, language).getStdStreet(street.getBody(), street.isRouteNumber());

        String pd = street.getPrefixDirection();
        String pd_std = streetStd.getPrefixDirection();

        Street streetTargetStd = StdCacheManager.getRegionCache(country, language).getStdStreet(targetStreet.getBody(), targetStreet.isRouteNumber());

        String pd_t = targetStreet.getPrefixDirection();
        String pd_t_std = streetTargetStd.getPrefixDirection();

        // Both pairs equal returns 1 and crossed pairs return 0.12. Single matches then rank
        // raw-raw (0.1) above standardized-standardized (0.08) above a crossed match (0.06), and
        // no match gives 0.04.
        if (pd.equals(pd_t) && pd_std.equals(pd_t_std))
            return 1f;
        else if (pd.equals(pd_t_std) && pd_std.equals(pd_t))
            return 0.12f;
        else if (pd.equals(pd_t))
            return 0.1f;
        else if (pd_std.equals(pd_t_std))
            return 0.08f;
        else if (pd.equals(pd_t_std))
            return 0.06f;
        else if (pd_std.equals(pd_t))
            return 0.06f;
        else
            return 0.04f;
    }
}
