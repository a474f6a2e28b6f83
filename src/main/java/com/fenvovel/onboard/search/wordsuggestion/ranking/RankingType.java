/*
 * Lists the entry kinds that can carry a configured ranking score. fromString ignores case and
 * surrounding spaces, so " p13n_poi " gives P13N_POI, and it returns null for unknown names so
 * config parsing can skip the pair.
 */
package com.fenvovel.onboard.search.wordsuggestion.ranking;

import org.apache.commons.lang.StringUtils;

public enum RankingType {
    UNKNOWN,
    P13N_POI,
    P13N_ADDRESS,
    P13N_STREET,
    P13N_ADMIN,
    P13N_QUERY,
    P13N_FARAWAY_ENTITY,
    CAPITAL,
    METROPOLIS,
    TOP_ADMIN,
    ADMIN,
    GLOBAL_ADMIN,
    ADDRESS,
    PREFERRED_STREET,
    STREET,
    PREFERRED_BRAND,
    TOP_BRAND,
    BRAND,
    CATEGORY_NAME;

    public static RankingType fromString(String str) {
        String value = StringUtils.upperCase(StringUtils.trim(str));
        RankingType type = null;
        try {
            type = RankingType.valueOf(value);
        }
        catch (final IllegalArgumentException e) {
            return null;
        }
        return type;
    }
}
