/*
 * Looks up the per-type alias lists for an airport code in the table that AirportNameAlias loads.
 */
package com.fenvovel.onboard.index.knowledge.airportalias;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class AirportNameAliasUtil {
	public static final String ALIAS_NAME_SPLITER_TAB="\t";
	public static final String ALIAS_NAME_SPLITER_EXCLAMATIONMARK="!";	
	
	
	public static Map<String, List<String>> getAirportAliasNames(String airportCode) {
		Map<String, Map<String, List<String>>> airportMapper = AirportNameAlias.getInstance()
				.getAirportAliasNamesMapper();
		if (airportMapper == null)
			return null;

		// The code is trimmed and lower-cased to match the loader's keys, so " LAX " finds "lax".
		// An unknown or null code yields null.
		return airportMapper.get(StringUtils.lowerCase(StringUtils.trim(airportCode)));
	}

}
