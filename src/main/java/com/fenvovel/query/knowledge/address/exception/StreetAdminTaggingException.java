/*
 * Tells whether an admin name is ambiguous with a street for a given country, using a static
 * per-country set filled once at class load that holds one Italian name.
 */
package com.fenvovel.query.knowledge.address.exception;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StreetAdminTaggingException {
    static Map<ACCountry, Set<String>> ambiguousAdminByCountry = new HashMap<>();

    static {
        Set<String> italyAmbiguousAdminSet = new HashSet<>(Arrays.asList("vittorio veneto"));
        ambiguousAdminByCountry.put(ACCountry.ITALY, italyAmbiguousAdminSet);
    }

    public static boolean isStreetAdminAmbiguous(ACCountry country,String admin) {
        if (country == null) {
            return false;
        }
        // Matching is exact and case-sensitive, so admin must already be lowercase to hit; a null
        // country or a country without a set gives false.
        Set<String> countrySet = ambiguousAdminByCountry.get(country);
        if (countrySet != null && countrySet.contains(admin)) {
            return true;
        }
        return false;
    }
}
