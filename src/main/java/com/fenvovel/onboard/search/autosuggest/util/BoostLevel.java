/*
 * Names six boost levels plus INVALID; toBoostLevel maps position 0 to L1, 1 through 5 to L2C5
 * down to L2C1, and anything else to INVALID.
 */
package com.fenvovel.onboard.search.autosuggest.util;

public enum BoostLevel {
    L1, L2C5, L2C4, L2C3, L2C2, L2C1, INVALID;

    public static BoostLevel toBoostLevel(int level) {
        switch (level) {

        case 0:
            return L1;
        case 1:
            return L2C5;
        case 2:
            return L2C4;
        case 3:
            return L2C3;
        case 4:
            return L2C2;
        case 5:
            return L2C1;
        default:
            return INVALID;
        }
    }

}
