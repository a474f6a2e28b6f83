/*
 * Answers whether a list of countries contains any member of a fixed group of seven countries. The
 * group is held in a set that a static initializer fills once, when the class loads.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class CountryUtils {
    private static final ACCountry[] COUNTY_FIRST_COUNTRIES = new ACCountry[]{ACCountry.NORWAY, ACCountry.NETHERLANDS, ACCountry.SWEDEN, ACCountry.BELARUS, ACCountry.TURKEY, ACCountry.DENMARK, ACCountry.KAZAKHSTAN};
    /**
     * Filled from the array above by the static block, so each lookup is a hash check instead of
     * an array scan. It is never changed afterwards.
     */
    private static Set<ACCountry> countyFirstCountriesSet = new HashSet();

    private CountryUtils() {
        // Throwing here blocks instantiation even from inside the class, leaving only the static
        // members to use.
        throw new IllegalStateException("Utility class");
    }

    static {
        for (ACCountry countyFirstCountry : COUNTY_FIRST_COUNTRIES) {
            countyFirstCountriesSet.add(countyFirstCountry);
        }
    }

    /**
     * Returns true at the first listed country found in the set, without reading the rest; null or
     * empty input returns false. A null entry is simply not found.
     */
    public static boolean hasCountyFirstCountry(List<ACCountry> countries) {
        if (CollectionUtils.isEmpty(countries)) {
            return false;
        }

        for (ACCountry acCountry : countries) {
            if (countyFirstCountriesSet.contains(acCountry)) {
                return true;
            }
        }
        return false;
    }

}
