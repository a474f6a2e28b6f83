/*
 * Loads city alias names at class initialization from a region-specific, tab-separated resource
 * into a static map held by a singleton. Keys are the resolved country ISO2 name, "@", and the
 * trimmed, lower-cased city name. Values list alias names in file order. CityAliasUtil reads the
 * map with the same key form.
 */
package com.fenvovel.onboard.index.knowledge.cityalias;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class CityAlias {
	private static CityAlias cityAlias;
	private static Map<String, List<String>> cityMapper;

	static {
		cityAlias = new CityAlias();
		cityMapper = new HashMap<String, List<String>>();

		InputStreamReader ir = null;
		try {
			// A missing resource leaves the map empty; an exception mid-file keeps the lines
			// already added.
			InputStream in = SearchResourceLoader.getResourceAsStream("search/" + Region.getCurrentRegion() + "/city_tag.txt");
			if (in != null) {
				ir = new InputStreamReader(in, "utf-8");
				LineIterator it = new LineIterator(ir);
				while (it.hasNext()) {
					String line = it.nextLine();
					if (StringUtils.isEmpty(line) || StringUtils.startsWith(line, "#"))
						continue;
					// line format: countryCode<TAB>cityName<TAB>aliasName
					String[] p = StringUtils.split(line, CityAliasUtil.ALIAS_NAME_SPLITER_TAB);
					// Lines with fewer than three fields or an unknown country are skipped.
					if (p.length < 3 || KnowledgeUtil.getInstance().parseACCountry(p[0]) == null)
						continue;
					String countryIso2Name = p[0];
					String cityName = p[1];
					// The alias is stored as written, without trimming; fields after the third are
					// ignored.
					String aliasName = p[2];

					String uniqueName = getUniqueKey(countryIso2Name, cityName);
					List<String> aliaseNames = cityMapper.get(uniqueName);
					// Several lines for one city accumulate into one list, duplicates included.
					if (CollectionUtils.isEmpty(aliaseNames)) {
						aliaseNames = new LinkedList<String>();
						cityMapper.put(uniqueName, aliaseNames);
					}
					aliaseNames.add(aliasName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ir != null)
					ir.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private CityAlias() {

	}

	public static CityAlias getInstance() {
		return cityAlias;
	}

	/**
	 * The country code may be any form parseACCountry accepts, such as the "mex" used in main. It
	 * must resolve, since the result is dereferenced.
	 */
	private static String getUniqueKey(String countryCode, String cityName) {
		return KnowledgeUtil.getInstance().parseACCountry(countryCode).getIso2Name()
				+ CityAliasUtil.ALIAS_NAME_SPLITER_AT + StringUtils.lowerCase(StringUtils.trim(cityName));
	}

	public Map<String, List<String>> getCityAliasNamesMapper() {
		return cityMapper;
	}

	/**
	 * Prints the alias list for one sample key, or null if that key is absent.
	 */
	public static void main(String[] args) {
		System.out.println(CityAlias.getInstance().getCityAliasNamesMapper().get(getUniqueKey("mex", "las \u00e1guilas")));
	}
}
