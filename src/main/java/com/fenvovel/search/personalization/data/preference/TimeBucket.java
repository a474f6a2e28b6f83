/*
 * Splits the 24 hours of a day into six named periods of unequal length, so events can be grouped
 * by time of day.
 */
package com.fenvovel.search.personalization.data.preference;

public enum TimeBucket {

    PREMORNING,
    MORNING,
    NOON,
    AFTERNOON,
    NIGHT,
    MIDNIGHT
    ;

    /**
     * Expects an hour from 0 to 23, and MIDNIGHT wraps past midnight from 22 to 1. Any other
     * value, such as 24 or -1, falls through to NIGHT.
     */
    public static TimeBucket getTimeBucket(int hourOfDay) {
        switch (hourOfDay) {
            case 0:
            case 1:
            case 22:
            case 23:
                return MIDNIGHT;
            case 11:
            case 12:
            case 13:
                return NOON;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return MORNING;
            case 14:
            case 15:
            case 16:
                return AFTERNOON;
            case 2:
            case 3:
            case 4:
                return PREMORNING;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                return NIGHT;
        }
        return NIGHT;
    }
}
