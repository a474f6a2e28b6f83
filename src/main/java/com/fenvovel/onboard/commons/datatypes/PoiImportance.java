/*
 * Defines importance flags for a POI and static helpers that scan a flag array for certain values.
 * The single-purpose checks return false for a null array, while hasImportance tests the array
 * against a list of wanted flags. The public lists group flags so that they can be passed to
 * hasImportance.
 */
package com.fenvovel.onboard.commons.datatypes;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public enum PoiImportance {
    NATIONAL,
    AIRPORT,
    STATE,
    CITY,
    TOPBRAND,
    POPULARCATEGORY,
    ParentPOI;


    /**
     * Returns true as soon as any element is AIRPORT; a null or empty array returns false.
     */
    public static boolean isAirport(PoiImportance[] importantFlags) {
        if (null == importantFlags || importantFlags.length == 0){
            return false;
        }
        for (PoiImportance flag : importantFlags)
            if (PoiImportance.AIRPORT == flag)
                return true;
        return false;
    }

    public static boolean isNational(PoiImportance[] importantFlags) {
        if (importantFlags == null) {
            return false;
        }
        for (PoiImportance flag : importantFlags) {
            if (PoiImportance.NATIONAL == flag) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty list of wanted flags means no restriction and returns true, even when
     * importantFlags is null; otherwise the result is true when any flag is in the list, e.g.
     * {CITY} against LANDMARK_IMPORTANCE_LIST gives true.
     */
    public static boolean hasImportance(List<PoiImportance> importantsToBeChecked,
            PoiImportance[] importantFlags) {
        if (CollectionUtils.isEmpty(importantsToBeChecked))
                return true;
        if (importantFlags != null) {
            for (PoiImportance flag : importantFlags) {
                if (importantsToBeChecked.contains(flag)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Fixed-size lists from Arrays.asList that can be passed to hasImportance as the wanted flags.
     */
    public static List<PoiImportance> LANDMARK_IMPORTANCE_LIST = Arrays
            .asList(new PoiImportance[] {NATIONAL,STATE,CITY });
    
    public static List<PoiImportance> NATIONAL_LANDMARK_IMPORTANCE_LIST = Arrays
            .asList(new PoiImportance[] {NATIONAL });

    /**
     * Gives the same result as hasImportance(LANDMARK_IMPORTANCE_LIST, importantFlags): true when
     * any flag is NATIONAL, STATE or CITY, and false for null.
     */
    public static boolean isLandmark(PoiImportance[] importantFlags) {
        if (importantFlags != null) {
            for (PoiImportance flag : importantFlags) {
                if (PoiImportance.NATIONAL == flag)
                    return true;
                if (PoiImportance.STATE == flag)
                    return true;
                if (PoiImportance.CITY == flag)
                    return true;
            }
        }
        return false;
    }
    
    public static boolean isParent(PoiImportance[] importantFlags) {
        if (importantFlags != null) {
            for (PoiImportance flag : importantFlags) {
                if (PoiImportance.ParentPOI == flag)
                    return true;
            }
        }
        return false;
    }
    

    public static boolean isPOIWithPopularCategory(PoiImportance[] importantFlags) {
    	if (importantFlags != null) {
    		for (PoiImportance flag : importantFlags) {
    			if (PoiImportance.POPULARCATEGORY == flag) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    public static List<PoiImportance> POPULARCATEGORY_IMPORTANCE_LIST = Arrays
            .asList(new PoiImportance[] {POPULARCATEGORY, PoiImportance.ParentPOI});
    
    /**
     * Needs ParentPOI together with NATIONAL, AIRPORT or STATE in the same array, e.g. {ParentPOI,
     * CITY} gives false and {STATE, ParentPOI} gives true. EnumSet.copyOf needs a non-empty
     * collection, which is why the length check comes first.
     */
    public static boolean isImportantParent(PoiImportance[] importantFlags) {
        if (importantFlags != null && importantFlags.length > 0) {

            EnumSet<PoiImportance> importancees = EnumSet.copyOf(Arrays.asList(importantFlags));
            return importancees.contains(ParentPOI)
                    && (importancees.contains(NATIONAL) || importancees.contains(AIRPORT)
                            || importancees.contains(STATE));
        }
        return false;
    }
}
