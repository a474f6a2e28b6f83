/*
 * Keeps a process-wide set of geohash strings per country, merging each added set after reducing
 * it through CountryDocBuilder.getGeohash4. Both methods lock on the map itself.
 */
package com.fenvovel.onboard.index.address.v2.doc;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.index.address.v2.doc.admin.center.CountryDocBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class CountryGeoHashContainer {
	
	private static Map<ACCountry, Set<String>> countryGeohashMap = new HashMap<>();
	
	public static void addGeoHash(ACCountry acCountry, Set<String> geoHash4) {
		// Null or empty input is ignored and creates no entry for the country.
		if (CollectionUtils.isEmpty(geoHash4)) {
			return;
		}
		synchronized (countryGeohashMap) {
			if (!countryGeohashMap.containsKey(acCountry)) {
				Set<String> gHashSet = new HashSet<>();
				countryGeohashMap.put(acCountry, gHashSet);
			}
			Set<String> subGeoHash = CountryDocBuilder.getGeohash4(geoHash4);
			countryGeohashMap.get(acCountry).addAll(subGeoHash);
		}
	}

	public static Set<String> getGeoHash(ACCountry acCountry) {
		synchronized (countryGeohashMap) {
			// Returns the stored set itself, which later additions keep growing, or null for a
			// country never added.
			return countryGeohashMap.get(acCountry);
		}
	}
}
