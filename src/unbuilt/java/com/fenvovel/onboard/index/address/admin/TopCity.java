/*
 * Loads a per-region list of top cities from the classpath once, when the class is first used, and
 * answers lookups against it. Each line "country|city|state" becomes a key built from the city and
 * the standardized state body. Each line also feeds a map from the lower-cased city name to the
 * ISO2 codes of the countries it appears in. Both collections are static and filled only by the
 * static block; getInstance returns one shared instance whose methods read them.
 */
package com.fenvovel.onboard.index.address.admin;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class TopCity {

	private static TopCity city = new TopCity();
	/**
	 * Keys are the city, an underscore and the state body; the country is not part of the key, so
	 * the same city and state names in two countries give the same key.
	 */
	private static List<String> topCities = new ArrayList<String>();
	private static Map<String, List<String>> topCityCountryMapper = new HashMap<>();

	static {
		InputStreamReader in = new InputStreamReader(TopCity.class.getClassLoader().getResourceAsStream(
				"search/" + Region.getCurrentRegion() + "/TopCity.txt"));
		try {
			LineIterator it = new LineIterator(in);
			while (it.hasNext()) {

				try {
					String line = it.nextLine().toLowerCase();
					// StringUtils.split merges adjacent separators, so a line with an empty field
					// yields fewer than three parts and is skipped.
					String[] s = StringUtils.split(line, "|");
					if (s.length != 3) {
						System.out.println("Faile to add top city " + line);
						continue;
					}
					String countryName = s[0];
					String cityName = s[1];
					String topCityKey = getTopCityKey(cityName, s[2], countryName);
					topCities.add(topCityKey);
					ACCountry country = ACCountry.parse(countryName);
					// A missing or empty list starts a new one; otherwise the country code is
					// appended unless already present, so each city maps to distinct codes.
					if (CollectionUtils.isEmpty(topCityCountryMapper.get(cityName.toLowerCase()))) {
						List<String> list = new ArrayList<>();
						list.add(country.getIso2Name());
						topCityCountryMapper.put(cityName.toLowerCase(), list);
					} else {
						List<String> list = topCityCountryMapper.get(cityName.toLowerCase());
						if (!list.contains(country.getIso2Name())) {
							list.add(country.getIso2Name());
						}
					}

				} catch (Exception e) {
					// Any exception on one line is printed and only that line is skipped; loading
					// continues with the next line.
					e.printStackTrace();
				}

			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private TopCity() {
	}

	public static TopCity getInstance() {
		return city;
	}

	public boolean isTopCity(String city, String state, String country) {
		try {
			// A NullPointerException while building the key counts as "not a top city" rather than
			// failing the caller.
			return topCities.contains(getTopCityKey(city, state, country));
		} catch (NullPointerException e) {
			System.out.println("Can't get infor for:" + city + "_" + state + "_");
			return false;
		}
	}

	private static String getTopCityKey(String city, String state, String country) {
		ACCountry c = ACCountry.parse(country);
		// The state is standardized with the region cache of the country's first language; without
		// a cache or a match, the raw state text is used.
		RegionStdCache rsc = StdCacheManager.getRegionCache(c, (ACLanguage) c.getLanguages().get(0));
		String body = state;
		if (rsc != null) {
			NormalizeName cs = rsc.getStdSate(state);
			if (cs != null) {
				body = cs.getBody();
			}
		}
		// Lower-cased, so city "Boston" with state "MA" and no matching standard name gives
		// "boston_ma".
		return (city + "_" + body).toLowerCase();
	}

	public Map<String, List<String>> getTopCityCountryMapper() {
		return topCityCountryMapper;
	}

}
