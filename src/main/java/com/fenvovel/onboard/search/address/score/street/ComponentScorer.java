/*
 * Base for street component scorers: each subclass overrides calcScore to compare one part of a
 * source street with a target street and return a float. Without an override, calcScore returns
 * defaultScore.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;

public class ComponentScorer {
    protected float defaultScore = -1;
    protected float positionFactor = 1f;

    public ComponentScorer(float defaultScore) {
        this.defaultScore = defaultScore;
    }

    protected ComponentScorer() {
    }

    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet){
        return defaultScore;
    }

    /**
     * Picks the street field by rep-number range. Below ST_STRONG gives the prefix street type,
     * below PD_YES the suffix type, below SD_YES the prefix direction, and anything else the
     * suffix direction, so the component numbering must keep that order.
     */
    protected String getComponentStr(StreetScoreComponent component, Street street) {
        if (component.getRepNumber() < StreetScoreComponent.ST_STRONG.getRepNumber())
            return street.getPrefixStreetType();
        else if (component.getRepNumber() < StreetScoreComponent.PD_YES.getRepNumber())
            return street.getSuffixStreetType();
        else if (component.getRepNumber() < StreetScoreComponent.SD_YES.getRepNumber())
            return street.getPrefixDirection();
        else
            return street.getSuffixDirection();
    }
}
