/*
 * Pairs each place-rank tier with the boost level used to filter matching places and a search
 * radius around the user.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places.factual;

import com.fenvovel.onboard.search.autosuggest.util.BoostLevel;

public enum PlaceRankTierType
{
    LOCAL_BOOST_L1(BoostLevel.L1, 50),
    GLOBAL_BOOST_L1(BoostLevel.L1, 1120),
    LOCAL_BOOST_L2_C5(BoostLevel.L2C5, 100),
    LOCAL_BOOST_L2_C4(BoostLevel.L2C4, 50),
    LOCAL_BOOST_L2_C3(BoostLevel.L2C3, 30),
    LOCAL_BOOST_L2_C2(BoostLevel.L2C2, 15),
    LOCAL_BOOST_L2_C1(BoostLevel.L2C1, 8);

    private BoostLevel boostLevel;
    private double distanceInKM;

    private PlaceRankTierType(BoostLevel boostLevel, double distance)
    {
        this.boostLevel = boostLevel;
        this.distanceInKM = distance;
    }

    public BoostLevel getBoostLevel()
    {
        return boostLevel;
    }

    /**
     * Returns kilometres; the tiered local command multiplies this by 1000 before comparing it
     * with a computed distance.
     */
    public double getDistance()
    {
        return distanceInKM;
    }
}
