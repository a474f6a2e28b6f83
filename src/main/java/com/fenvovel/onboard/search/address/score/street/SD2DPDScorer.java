/*
 * Scores one direction component of the source, chosen at construction, against a target prefix
 * direction paired with the prefix direction of its standardized body from the region's
 * StdCacheManager cache.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;

public class SD2DPDScorer extends ComponentScorer {
    private StreetScoreComponent component;

    public SD2DPDScorer(StreetScoreComponent component) {
        this.component = component;
    }

    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        Street targetStreetStd = StdCacheManager.getRegionCache(country, language).getStdStreet(targetStreet.getBody(), targetStreet.isRouteNumber());
        String pd_t = targetStreet.getPrefixDirection();
        String pd_t_std = targetStreetStd.getPrefixDirection();

        String tar_direction = getComponentStr(component, street);
        // The joined raw-plus-standardized target string is tested first: "S" and "W" against a
        // source "SW" gives 0.95. After that, a standardized-only match (0.32) ranks above a
        // raw-only match (0.12).
        if (tar_direction.equals(pd_t + pd_t_std))
            return 0.95f;
        else if (pd_t.equals(tar_direction))
            return 0.12f;
        else if (pd_t_std.equals(tar_direction))
            return 0.32f;
        else
            return 0.1f;
    }
}
