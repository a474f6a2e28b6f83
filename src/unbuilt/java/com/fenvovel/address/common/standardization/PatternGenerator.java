/*
 * Standalone tool that sets up the standardization caches for every country listed in the language
 * configuration. It then has each region's street standardizer generate its street patterns.
 */
package com.fenvovel.address.common.standardization;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.helper.LanguageConfigHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PatternGenerator {
    public static void main(String[] args) {
        List<ACCountry> supportedCountry = new ArrayList<ACCountry>();
        // Parse all country iso3.
        Set<ACCountry> compoundAddressSupportedCountry = new HashSet<ACCountry>();
        // Each configured country is added to both collections, so all of them are also treated as
        // supporting compound addresses.
        for (String name : LanguageConfigHelper.getLanguageMap().keySet()) {
            supportedCountry.add(ACCountry.parse(name));
            compoundAddressSupportedCountry.add(ACCountry.parse(name));
        }
        StdCacheManager.initialize(supportedCountry, compoundAddressSupportedCountry);

        for (RegionStdCache regionCache : StdCacheManager.getAllRegionCaches()) {
            // The region's street pattern path is prefixed with '/' before being passed on.
            regionCache.getStandardizer().getStreetStandardizer()
                    .generateStreetPatterns("/" + regionCache.getStandardizer().getStreetPatternPath());
        }
    }
}
