/*
 * Loads airport alias names at class initialization from a region-specific, tab-separated resource
 * into a static map exposed by a singleton. Each line maps a trimmed, lower-cased airport code to
 * its aliases grouped by type. AirportNameAliasUtil normalizes lookup codes the same way.
 */
package com.fenvovel.onboard.index.knowledge.airportalias;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AirportNameAlias {
	private static Logger LOGGER = Logger.getLogger(AirportNameAlias.class);
	private static AirportNameAlias airportAlias;
	private static Map<String, Map<String, List<String>>> AIRPORTCODE_MAPPER;

	static {
		airportAlias = new AirportNameAlias();
		AIRPORTCODE_MAPPER = new HashMap<String, Map<String, List<String>>>();

		InputStreamReader rin = null;
		try {

			// If the resource is missing, the InputStreamReader constructor throws
			// NullPointerException. The catch below absorbs it, leaving the map empty.
			rin = new InputStreamReader(SearchResourceLoader.getResourceAsStream("search/"
					+ Region.getCurrentRegion() + "/POI/poi_airport_tag.txt"), "utf-8");
			LineIterator it = new LineIterator(rin);
			while (it.hasNext()) {
				String line = it.nextLine();
				if (StringUtils.startsWith(line, "#") || StringUtils.isEmpty(line))
					continue;
				// line format: airportCode<TAB>alias:type!alias:type...
				String[] p = StringUtils.split(line, AirportNameAliasUtil.ALIAS_NAME_SPLITER_TAB);
				// Adjacent tabs are merged by the split; only the first two fields are used.
				if (p.length < 2) {
					LOGGER.warn(line + " formart is wrong.");
					continue;
				}

				String airportCode = p[0];
				String[] alias_names = StringUtils.split(p[1], AirportNameAliasUtil.ALIAS_NAME_SPLITER_EXCLAMATIONMARK);
				if (ArrayUtils.isEmpty(alias_names)) {
					LOGGER.warn(line + " No airport alias name found.");
					continue;
				}
				Map<String, List<String>> aliasMap = new HashMap<String, List<String>>();
				for (String s : alias_names) {
					// Exactly one alias and one type separated by a colon are required: "jfk
					// intl:name" adds "jfk intl" under "name", and other shapes are skipped.
					String[] word_types = StringUtils.split(s, ":");
					if (word_types.length == 2) {
						String word_type = StringUtils.trim(word_types[1]);
						String alias_name = StringUtils.trim(word_types[0]);
						List<String> names = aliasMap.get(word_type);
						if (CollectionUtils.isEmpty(names)) {
							names = new ArrayList<String>();
							aliasMap.put(word_type, names);
						}
						names.add(alias_name);
					}
				}

				airportCode = StringUtils.lowerCase(StringUtils.trim(airportCode));
				// A repeated airport code replaces the earlier map; codes differing only in case
				// or surrounding spaces collide.
				AIRPORTCODE_MAPPER.put(airportCode, aliasMap);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rin != null)
					rin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private AirportNameAlias() {

	}

	public static AirportNameAlias getInstance() {
		return airportAlias;
	}

	public Map<String, Map<String, List<String>>> getAirportAliasNamesMapper() {
		return AIRPORTCODE_MAPPER;
	}

	/**
	 * Dumps the whole loaded map.
	 */
	public static void main(String[] args) {
		System.out.println(AIRPORTCODE_MAPPER);
	}
}
