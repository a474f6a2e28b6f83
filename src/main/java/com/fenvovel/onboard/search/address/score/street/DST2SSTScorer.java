/*
 * Scores a source suffix street type, paired with the one from its standardized body, against a
 * single target component chosen at construction, then scales the result by a position factor. A
 * whitespace-free body match with equal suffix types returns the full factor before any cache
 * lookup.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;

public class DST2SSTScorer extends ComponentScorer {
    private StreetScoreComponent component;
    /**
     * This field is separate from the inherited positionFactor; calcScore reads this one, which
     * the constructor sets.
     */
    private float positionFactor = 1f;
    public DST2SSTScorer(StreetScoreComponent component, float positionFactor){
        this.component = component;
        this.positionFactor = positionFactor;
    }

    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {
        if (street.getBody().replaceAll("\\s", "").equals(targetStreet.getBody().replaceAll("\\s", ""))
                && street.getSuffixStreetType().equals(targetStreet.getSuffixStreetType())) {
            return 1 * positionFactor; // same body ignoring whitespace and same suffix type
        }

        Street streetStd = StdCacheManager.getRegionCache(country, language).getStdStreet(street.getBody(), street.isRouteNumber());
        String st = street.getSuffixStreetType();
        String st_std = streetStd.getSuffixStreetType();

        float fScore = 0f;
        String st_t = getComponentStr(component, targetStreet);
        if (st.equals(st_t)) {
            fScore = 0.24f;
        } else if (st_std.equals(st_t)) {
            fScore = 0.3f;
        } else {
            fScore = 0.02f;
        }
        // Every path is multiplied by positionFactor, e.g. a standardized match with factor 0.5
        // returns 0.3 × 0.5 = 0.15.
        return fScore * positionFactor;
    }
}
