/*
 * Names the groups a ranking config bucket can belong to. fromString trims and uppercases its
 * input, so "admin" maps to ADMIN, and it returns null for any name that is not a constant.
 */
package com.fenvovel.onboard.search.wordsuggestion.ranking;

import org.apache.commons.lang.StringUtils;

public enum RankingGroup {
    ADMIN,
    ADDRESS,
    PLACE,
    PERSONALIZATION;

    public static RankingGroup fromString(String str) {
        String value = StringUtils.upperCase(StringUtils.trim(str));
        RankingGroup rankingGroup = null;
        try {
            rankingGroup = RankingGroup.valueOf(value);
        }
        catch (final IllegalArgumentException e) {
            return null;
        }
        return rankingGroup;
    }
}
