/*
 * Scores a source whose prefix direction comes with a standardized form against one direction
 * component of the target, chosen at construction. The raw and standardized source prefixes are
 * tested both joined and separately against that target string.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;

public class DPD2SDScorer extends ComponentScorer {
    private StreetScoreComponent component;
    public DPD2SDScorer(StreetScoreComponent component){
        this.component = component;
    }

    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        Street streetStd = StdCacheManager.getRegionCache(country, language).getStdStreet(street.getBody(), street.isRouteNumber());
        String pd = street.getPrefixDirection();
        String pd_std = streetStd.getPrefixDirection();

        String tar_direction = getComponentStr(component, targetStreet);

        // The joined test runs first: pd "N" and pd_std "E" match a target "NE". It scores 0.94
        // when the target string is also the target's prefix direction, else 0.78.
        if ((pd + pd_std).equals(tar_direction)) {
            if (tar_direction.equals(targetStreet.getPrefixDirection()))
                return 0.94f;
            else
                return 0.78f;
        } else if (pd.equals(tar_direction)) {
            return 0.16f;
        } else if (pd_std.equals(tar_direction)) {
            if (tar_direction.equals(targetStreet.getPrefixDirection()))
                return 0.3f;
            else
                return 0.18f;
        } else {
            return 0.06f;
        }
    }
}
