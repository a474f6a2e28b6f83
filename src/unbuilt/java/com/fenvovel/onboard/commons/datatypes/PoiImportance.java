/*
 * Lists importance tags for a point of interest, with static checks over a tag array.
 */
package com.fenvovel.onboard.commons.datatypes;

import java.util.Arrays;
import java.util.EnumSet;

public enum PoiImportance {
    NATIONAL,
    AIRPORT,
    STATE,
    CITY,
    TOPBRAND,
    POPULARCATEGORY,
    ParentPOI;

    /**
     * A null array gives false.
     */
    public static boolean isNational(PoiImportance[] importances) {
        if(null != importances) {
            for(PoiImportance i : importances) {
                if(NATIONAL == i) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isImportantParent(PoiImportance[] importances) {
        // The length check matters because EnumSet.copyOf throws IllegalArgumentException when
        // given an empty collection. The result is true only when ParentPOI appears together with
        // NATIONAL, AIRPORT or STATE.
        if( null != importances && importances.length > 0 ) {
            EnumSet<PoiImportance> enumSet = EnumSet.copyOf(Arrays.asList(importances));
            return enumSet.contains(ParentPOI) && (enumSet.contains(NATIONAL) || enumSet.contains(AIRPORT) || enumSet.contains(STATE));
        }
        return false;
    }
}
