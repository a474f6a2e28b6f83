/*
 * Scores one component of the source, chosen at construction, against the target's suffix street
 * type and the suffix type of its standardized body from the region's StdCacheManager cache.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;

public class SST2DSTScorer extends ComponentScorer {

    private StreetScoreComponent component1;
    public SST2DSTScorer(StreetScoreComponent component1, float positionFactor){
        this.component1 = component1;
        this.positionFactor = positionFactor;
    }

    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        Street targetStreetStd = StdCacheManager.getRegionCache(country, language).getStdStreet(targetStreet.getBody(), targetStreet.isRouteNumber());
        String st_t = targetStreet.getSuffixStreetType();
        String st_t_std = targetStreetStd.getSuffixStreetType();

        String st = getComponentStr(component1, street);
        // A standardized match (0.28) outranks a raw match (0.24) but is tested only after the raw
        // one fails; anything else returns 0.01.
        if (st_t.equals(st)) {
            return 0.24f;
        } else if (st_t_std.equals(st)) {
            return 0.28f;
        }

        return 0.01f;
    }
}
