package com.fenvovel.onboard.index.knowledge.cityalias;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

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

	/**
	 * mapper :
	 * 
	 * <countryIso2@lowercaseCityName, list<aliasName>>
	 */
	private static Map<String, List<String>> cityMapper;
	private static CityAlias cityAlias = new CityAlias();

	private CityAlias() {
	}

	public static CityAlias getInstance() {
		return cityAlias;
	}

	static {

		// Loads search/<region>/city_tag.txt when the class loads. Each line holds country, city
		// and alias, separated by tabs; blank lines and "#" lines are skipped. A missing resource
		// leaves the map empty. Rows with fewer than three fields or an unparseable country are
		// skipped. Any other exception stops loading, keeps the rows read so far, and is only
		// printed.
		cityMapper = new HashMap<String, List<String>>();

		InputStreamReader reader = null;
		try {
			InputStream streetInput = SearchResourceLoader
					.getResourceAsStream(new StringBuilder("search/").append(
							Region.getCurrentRegion()).append("/city_tag.txt")
							.toString());
			if (streetInput != null) {
				reader = new InputStreamReader(streetInput, "utf-8");
				LineIterator it = new LineIterator(reader);
				String line;
				while (it.hasNext()) {
					line = it.nextLine();
					// parse the namealias
					if (StringUtils.isEmpty(line)
							|| StringUtils.startsWith(line, "#")) {
						continue;
					}
					String[] item = StringUtils.split(line, "\t");
					if (item.length < 3) {
						continue;
					}

					String country = item[0];
					String cityName = item[1];
					String newAliasName = item[2];

					// Must match the key built in CityAliasUtil, for example ("mex", " Las
					// Águilas") gives "<iso2>@las águilas".
					String key;
					try {
						key = getUniqueKey(country, cityName);
					} catch (RuntimeException e) {
						e.printStackTrace();
						continue;
					}
					List<String> aliasNames = cityMapper.get(key);
					// Repeated country and city rows append aliases in file order.
					if (CollectionUtils.isEmpty(aliasNames)) {
						aliasNames = new LinkedList<String>();
						cityMapper.put(key, aliasNames);
					}
					aliasNames.add(newAliasName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String getUniqueKey(String country, String cityName) {
		return new StringBuilder().append(ACCountry.parse(country).getIso2Name())
				.append(CityAliasUtil.ALIAS_NAME_SPLITER_AT)
				.append(StringUtils.lowerCase(StringUtils.trim(cityName)))
				.toString();
	}

	public Map<String, List<String>> getCityAliasNamesMapper() {
		return cityMapper;
	}

	public static void main(String[] args) {
		System.out.println(CityAlias.getInstance().getCityAliasNamesMapper()
				.get(getUniqueKey("mex", "las \u00e1guilas")));
	}
}
