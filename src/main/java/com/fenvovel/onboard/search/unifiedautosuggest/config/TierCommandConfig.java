/*
 * Exposes how many results count as enough for the first tier and for later tiers, both 5, through
 * getters over private static fields.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.config;

public class TierCommandConfig {

    private static int FIRST_TIER_ENOUGH_NUMBER = 5;
    private static int TIER_ENOUGH_NUMBER = 5;

    public static int getFirstTierEnoughNumber() {
        return FIRST_TIER_ENOUGH_NUMBER;
    }

    public static int getTierEnoughNumber() {
        return TIER_ENOUGH_NUMBER;
    }

}
