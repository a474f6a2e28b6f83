/*
 * Looks up the alias names loaded by CityAlias for a country and city name.
 */
package com.fenvovel.onboard.index.knowledge.cityalias;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class CityAliasUtil {

	public static final String ALIAS_NAME_SPLITER_TAB = "\t";
	public static final String ALIAS_NAME_SPLITER_AT = "@";


	public static List<String> getCityAliasNames(ACCountry country, String cityName) {
		Map<String, List<String>> cityMapper = CityAlias.getInstance()
				.getCityAliasNamesMapper();
		if (cityMapper == null) {
			return null;
		}
		// Builds the same key format as the loader: the country's ISO2 name, "@", then the trimmed
		// lowercase city, so " Roma " under country "MX" gives "MX@roma"; a city with no entry
		// gives null.
		return cityMapper.get(new StringBuilder(country.getIso2Name())
				.append(ALIAS_NAME_SPLITER_AT)
				.append(StringUtils.lowerCase(StringUtils.trim(cityName)))
				.toString());
	}
}
