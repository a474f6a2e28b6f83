/*
 * Registry of RegionStdCache objects in a static map, keyed by country ISO2 name or by that name
 * plus a language string. initialize must run first: it builds the singleton, which also
 * initializes StandardizerManager. It then registers countries, building caches at once only for
 * countries in the load set. getRegionCache tries the language key, then the country key, creating
 * caches lazily, and falls back to a region-based default when both fail.
 */
package com.fenvovel.address.common.standardization;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.factory.StandardizerManager;
import com.fenvovel.commons.SearchLogger;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StdCacheManager {
	/**
	 * Wraps one map entry; regionCache is null until built, either here when auto-loading or later
	 * in getRegionStdCache.
	 */
	private class StdCacheItem {
		public RegionStdCache regionCache = null;
		public StdCacheItem(ACCountry country,String lang, boolean isAutoLoad) {
			if (isAutoLoad) {
				ACLanguage l=ACLanguage.parse(lang);
				regionCache = new RegionStdCache(country,l);
			} else {
				regionCache = null;
			}
		}
	}
	private static StdCacheManager instance;
	/**
	 * Keys are the ISO2 name concatenated with a language string, e.g. "DE" and "de" give "DEde",
	 * plus one key with the ISO2 name alone; the bare key marks the country as registered.
	 */
	private static Map<String, StdCacheItem> cachesMap = new HashMap<String, StdCacheItem>(); // countryCode-cacheItem

	private StandardizerManager m_standardizerManager;
	
	private StdCacheManager(List<ACCountry> countries) {
		StandardizerManager.initialize(countries);
		m_standardizerManager = StandardizerManager.getInstance();
	}

	private void addCountry(ACCountry country, boolean isAutoLoad) {
		m_standardizerManager.addCountry(country);
		try {
			for(String s:LanguageConfigHelper.getSearchedLanguage(country))
			{
				// One entry per searched language of the country.
				cachesMap.put(country.getIso2Name()+s , new StdCacheItem(country,s,isAutoLoad));
			}
			
			// Country-only entry, built with a null language string.
			cachesMap.put(country.getIso2Name() , new StdCacheItem(country,null,isAutoLoad));
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Initializes the caches for the given countries without loading them.
	 */
	public static void initialize(List<ACCountry> countries) {
		initialize(countries, new HashSet<ACCountry>());
	}

	/**
	 * Initializes the caches for the given countries, loading those in the given set immediately.
	 */
	public static void initialize(List<ACCountry> countries,
			Set<ACCountry> loadStdySet) {
		List<ACCountry> countryList = new ArrayList<ACCountry>(countries);

		// Only the first call builds the singleton, so StandardizerManager is initialized with
		// that first list; later countries arrive through addCountry.
		if (instance == null)
			instance = new StdCacheManager(countryList);
		for (ACCountry country : countryList) {
			if (!cachesMap.containsKey(country.getIso2Name())) {
				boolean load = false;
				if (null != loadStdySet && loadStdySet.contains(country)) {
					load = true;
				}
				instance.addCountry(country, load);
			}
		}
	}

	private static RegionStdCache defaultRegionStdCache = null;

	private static RegionStdCache getDefaultStdCache(ACCountry country,
			ACLanguage lang) {
		// Fallback order: the country configured for the current region, then the first cache ever
		// handed out, then the first country in the current region's list; null if all fail.
		ACCountry c = GeocodingConfigHelper.getRegionCacheLoadConfigMap().get(
				Region.getCurrentRegion());
		if (null != c) {
			RegionStdCache rc = getRegionCacheFromMap(c, lang);
			if (null != rc) {
				return rc;
			}
		}
		if (null != defaultRegionStdCache) {
			return defaultRegionStdCache;
		}

		List<ACCountry> cl = Region.getCurrentRegion().getCountryList();

		if (cl.size() > 0) {
			RegionStdCache rc = getRegionCacheFromMap(cl.get(0), lang);
			if (null != rc) {
				return rc;
			}
		}
		return null;
	}

	public static StdCacheManager getInstance() {
		if (instance == null)
			throw new RuntimeException("Please init first.");
		return instance;
	}

	private static RegionStdCache getRegionStdCache(String key,
			ACCountry country, ACLanguage lang) {
		// Registers an unknown country with immediate loading before the key lookup.
		if (!cachesMap.containsKey(country.getIso2Name()) && instance != null) {
			instance.addCountry(country, true);
		}

		StdCacheItem item = cachesMap.get(key);
		// Happens when the key is not among the registered entries; initialize skips countries
		// whose bare key exists, so this retry only adds entries when that key is missing.
		if (item == null) {
			initialize(Arrays.asList(country), new HashSet<ACCountry>(Arrays.asList(country)));
			item = cachesMap.get(key);
			if(item==null)
				return null;
		}
		if (item.regionCache != null) {
			// The first cache handed out becomes the default used by getDefaultStdCache.
			if (defaultRegionStdCache == null)
				defaultRegionStdCache = item.regionCache;
			return item.regionCache;
		}
		try {
			// Lazy build for an entry registered without auto-load, using the caller's language.
			item.regionCache = new RegionStdCache(country, lang);
			if (defaultRegionStdCache == null)
				defaultRegionStdCache = item.regionCache;
			return item.regionCache;
		} catch (Throwable e) {
			// Drops the entry on failure so later calls for this key go through the initialize
			// path above.
			cachesMap.remove(key);
			return null;
		}

	}

	private static RegionStdCache getRegionCacheFromMap(ACCountry country,
			ACLanguage lang) {
		RegionStdCache rc = null;
		// Language-specific key first; the country-only key is the fallback.
		if (lang != null) {
			rc = getRegionStdCache(country.getIso2Name() + lang.getLanguage(),
					country, lang);
		}

		if (rc == null) {
			rc = getRegionStdCache(country.getIso2Name(), country, lang);
		}
		return rc;
	}

	public static RegionStdCache getRegionCache(ACCountry country,
			ACLanguage lang) {
		// A null country is logged with a stack trace and goes straight to the default lookup.
		if (null == country) {
			SearchLogger.error(new Exception(),
					"Country is null to get standardizer, will get default one");
			return getDefaultStdCache(country, lang);
		}
		RegionStdCache ret = getRegionCacheFromMap(country, lang);
		if (null != ret) {
			return ret;
		}

		return getDefaultStdCache(country, lang);

	}
	/**
	 * Only entries whose cache has been built are returned, in HashMap order.
	 */
	public static List<RegionStdCache> getAllRegionCaches() {
		List<RegionStdCache> list=new ArrayList<RegionStdCache>();
		for (Map.Entry<String,StdCacheItem> e:cachesMap.entrySet())
		{
			if (null!=e.getValue().regionCache)
				list.add(e.getValue().regionCache);
		}
		return list;
	}
}
