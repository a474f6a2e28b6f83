/*
 * Holds a process-wide catalog of distance-band scorers built from a properties resource, and maps
 * category ranking types to them. loadManager reads the resource named by the distance_band
 * setting. It uses a built-in default text instead when that setting is blank, is default, or
 * names a missing resource. It then builds one scorer per .module key and a lookup from
 * ranking.type keys to module names. Callers reach it through getInstance, and reloadManager swaps
 * in a freshly loaded instance.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class RankingCatalogManager {

	private Configuration configuration;
	private Map<String, String> rankingTypeCatalog;
	private Map<String, DistanceBandScorer> rankingModuleCatalog;
	/**
	 * Built during class initialisation; reloadManager replaces it, while references already
	 * handed out keep the old catalog.
	 */
	private static RankingCatalogManager instance = loadManager();

	public static RankingCatalogManager getInstance() {
		return instance;
	}

	private RankingCatalogManager() {

	}

	private static RankingCatalogManager loadManager() {
		RankingCatalogManager instance = new RankingCatalogManager();
		PropertiesConfiguration pill = new PropertiesConfiguration();
		pill.setEncoding("utf-8");
		// Delimiter parsing is off so list values such as 1,2,5,10 stay a single string for the
		// scorer to read.
		pill.setDelimiterParsingDisabled(true);
		String distanceBand = SearchConfig.getConf().getString("distance_band");
		InputStream input = null;
		if (StringUtils.isNotBlank(distanceBand) && !distanceBand.equals("default")) {
			input = SearchResourceLoader.getResourceAsStream(distanceBand);
			if (input == null) {
				try {
					input = getDefaultConfig();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				input = getDefaultConfig();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		try {
			pill.load(input);
		} catch (ConfigurationException e) {
			// A load failure is only printed; the instance is still built from whatever the
			// configuration holds.
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(input);
		}
		instance.configuration = pill;
		instance.rankingModuleCatalog = new HashMap<String, DistanceBandScorer>();
		instance.rankingTypeCatalog = new HashMap<String, String>();
		instance.initializeCatalog();
		return instance;
	}

	/**
	 * The built-in text maps the cat.default ranking type to one module,
	 * distance-band-cat-default, with bands 1,2,5,10.
	 */
	private static InputStream getDefaultConfig() throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		sb.append("ranking.type.cat.default=distance-band-cat-default").append("\n");
		sb.append("distance-band-cat-default.module=com.fenvovel.search.rank.model.PersonalizedDistanceBandModel")
				.append("\n");
		sb.append("distance-band-cat-default.distance_bands=1,2,5,10").append("\n");
		sb.append("distance-band-cat-default.brand_diversity=true").append("\n");
		sb.append("distance-band-cat-default.features=scorePoiPopularity").append("\n");
		sb.append("distance-band-cat-default.id=-1").append("\n");
		sb.append("distance-band-cat-default.name=default");
		return new ByteArrayInputStream(sb.toString().getBytes("utf-8"));
	}

	public static RankingCatalogManager reloadManager() {
		RankingCatalogManager instance = loadManager();
		RankingCatalogManager.instance = instance;
		return instance;
	}

	private void initializeCatalog() {
		for (String moduleName : getNames(configuration, ".module")) {
			rankingModuleCatalog.put(moduleName, createModel(moduleName));
		}
		// subset strips the ranking.type. prefix, so ranking.type.cat.default is stored under
		// cat.default with value distance-band-cat-default.
		Configuration moduleConfig = configuration.subset("ranking.type");
		Iterator keys = moduleConfig.getKeys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			rankingTypeCatalog.put(key, moduleConfig.getString(key));
		}
	}

	/**
	 * Every module becomes a PersonalizedDistanceBandScorer configured with the whole
	 * configuration and its name; the class named in the .module value is not instantiated here.
	 */
	private DistanceBandScorer createModel(String moduleName) {
		PersonalizedDistanceBandScorer model = new PersonalizedDistanceBandScorer();
		model.configure(configuration, moduleName);
		return model;
	}

	public DistanceBandScorer getRankingModel(String key) {
		return rankingModuleCatalog.get(key);
	}

	/**
	 * Example: catType food looks up cat.food and, when that is absent or empty, cat.default; the
	 * result is null when neither the type nor its module is configured.
	 */
	public DistanceBandScorer getScorer(String catType) {
		String rankingType = getRankingType("cat." + catType);
		if (StringUtils.isEmpty(rankingType)) {
			rankingType = getRankingType("cat.default");
		}
		return getRankingModel(rankingType);
	}

	public String getRankingType(String key) {
		return rankingTypeCatalog.get(key);
	}

	/**
	 * Example: key distance-band-cat-default.module with suffix .module yields
	 * distance-band-cat-default; the set drops duplicates.
	 */
	private Set<String> getNames(Configuration configuration, String suffix) {
		Set<String> names = new HashSet<String>();
		for (Iterator keys = configuration.getKeys(); keys.hasNext();) {
			String key = (String) keys.next();
			if (key.endsWith(suffix)) {
				names.add(StringUtils.substringBeforeLast(key, suffix));
			}
		}
		return names;
	}
}
