/*
 * Keeps a shared map from region keys to region cache classes and builds each cache by reflection
 * when it is first needed. Keys are the ISO2 name alone or the ISO2 name plus a searched language.
 * The static block runs initialize with the US preloaded, so the singleton always exists and later
 * initialize calls only register further countries. getRegionCache tries the language key, then
 * the country key, and finally falls back to the US English cache. That fallback is stored in the
 * country's entry so later lookups return it directly.
 */
package com.fenvovel.address.common.standardization;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.helper.LanguageConfigHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StdCacheManager {
    /**
     * store classname and instance of the region caches
     */
    private static Map<String, StdCacheItem> cachesMap = new HashMap<String, StdCacheItem>();

    static {
    	// Registering and preloading the US at class load gives the fallback in getRegionCache a
    	// cache to return.
    	Set<ACCountry> preloadCountries = new HashSet<ACCountry>();
    	preloadCountries.add(ACCountry.US);
        initialize(Arrays.asList(ACCountry.US), preloadCountries);
    }


    private static StdCacheManager instance;

    private StandardizerFactory standardizerFactoryInstance;

    /**
     * constructor for standardizer cache manager
     *
     * @param countries supported countries/regions
     */
    private StdCacheManager(List<ACCountry> countries) {
        // The factory must be initialized before getInstance can hand it back.
        StandardizerFactory.initialize(countries);
        this.standardizerFactoryInstance = StandardizerFactory.getInstance();
    }

    /**
     * registers the region caches of a country, per searched language and for the country itself
     *
     * @param countryId country to add
     * @param preLoad   whether the region caches are instantiated right away
     */
    private void addCountry(ACCountry countryId, boolean preLoad) {
        // The country is registered with the factory before its caches, so this step stays done
        // even if cache registration fails below.
        this.standardizerFactoryInstance.addCountry(countryId);
        try {
            String iso2 = countryId.getIso2Name();
            List<String> languages = LanguageConfigHelper.getSearchedLanguage(countryId);
            for (String language : languages) {
                // The key keeps the language as returned, while the class name upper-cases it as
                // an extra package segment, e.g. "...standardization.AL.<LANG>.ALStdCache".
                cachesMap.put(countryId.getIso2Name() + language,
                        new StdCacheItem("com.fenvovel.address.common.standardization."
                                + iso2.toUpperCase() + "."
                                + language.toUpperCase() + "."
                                + iso2.toUpperCase() + "StdCache",
                                preLoad)
                );
            }
            // The plain country entry is added last, so a failure inside the language loop leaves
            // it absent and a later initialize call retries the country.
            cachesMap.put(countryId.getIso2Name(),
                    new StdCacheItem("com.fenvovel.address.common.standardization."
                            + iso2.toUpperCase() + "."
                            + iso2.toUpperCase() + "StdCache",
                            preLoad)
            );
        } catch (Throwable e) {
            // just skip, assume that no regionCache available
            e.printStackTrace();
        }
    }

    /**
     * initialize the StdCacheManager provided by user, and no preloaded country by user set
     *
     * @param snapAddrLangs need to supported region list
     */
    public static void initialize(List<ACCountry> snapAddrLangs) {
        // at least set USA
        List<ACCountry> snapAddrLangs1 = new ArrayList<ACCountry>(snapAddrLangs);
        // Copies the list so the caller's list is never modified when the US is added.
        if (!snapAddrLangs1.contains(ACCountry.US)) {
            snapAddrLangs1.add(ACCountry.US);
        }
        StdCacheManager.initialize(snapAddrLangs1, new HashSet<ACCountry>());
    }

    /**
     * initialize the StdCacheManager provided by user
     *
     * @param countries        need to supported region list
     * @param preloadCountries should preload region list
     */
    public static void initialize(List<ACCountry> countries, Set<ACCountry> preloadCountries) {
        // at least set USA
        List<ACCountry> supportedCountries = new ArrayList<ACCountry>(countries);
        if (!supportedCountries.contains(ACCountry.US)) {
            supportedCountries.add(ACCountry.US);
        }
        // Because the static block already ran initialize, the instance exists by now and only
        // addCountry below brings in new countries.
        if (instance == null) {
            instance = new StdCacheManager(supportedCountries);
        }

        for (ACCountry country : supportedCountries) {
            // Countries that already have an ISO2 entry are skipped, so duplicates and repeat
            // calls neither re-register nor reload caches.
            if (cachesMap.containsKey(country.getIso2Name()) == false) {
                boolean preload = false;
                // A null preload set is accepted and treated as preloading nothing.
                if (null != preloadCountries && preloadCountries.contains(country)) {
                    preload = true;
                }
                instance.addCountry(country, preload);
            }
        }
    }

    public static StdCacheManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("Please init first.");
        }
        return instance;
    }

    public static RegionStdCache getRegionCache(ACCountry countryId, ACLanguage lang) {
        RegionStdCache cache = null;
        StdCacheItem item = null;
        Throwable throwable = null;
        String key = "";
        // A null language skips straight to the country-level entry.
        if (lang != null) {
            key = countryId.getIso2Name() + lang.getLanguage();
            if (cachesMap.containsKey(key)) {
                item = cachesMap.get(key);
                if (null != item.regionCache) {
                    return item.regionCache;
                }
                try {
                    // Class.newInstance needs a public no-argument constructor, as each StdCache
                    // class provides.
                    item.regionCache = (RegionStdCache) Class.forName(item.className).newInstance();
                    return item.regionCache;
                } catch (Throwable e) {
                    // A language entry that cannot be built is dropped, so later calls go straight
                    // to the country entry.
                    cachesMap.remove(key);
                }
            }
        }

        key = countryId.getIso2Name();
        if (cachesMap.containsKey(key)) {
            key = countryId.getIso2Name();
            item = cachesMap.get(key);
            if (null != item.regionCache) {
                return item.regionCache;
            }
            try {
                item.regionCache = (RegionStdCache) Class.forName(item.className).newInstance();
                return item.regionCache;
            } catch (Throwable e) {
                throwable = e;
            }
        }
        if (countryId == ACCountry.parse("USA")) {
            if (item.regionCache == null) {
                throw new RuntimeException("USA can not been initialized, please check.", throwable);
            }
        }

        // Falls back to the US English cache and stores it in the country's entry, so the
        // reflection attempt is not repeated next time.
        cache = getRegionCache(ACCountry.US, ACLanguage.ENGLISH);
        if (null == item)
            return cache;
        else {
            item.regionCache = cache;
            return item.regionCache;
        }
    }

    /**
     * Lists only caches already instantiated. Because the fallback stores the US cache in other
     * entries, the same object can appear more than once.
     */
    public static List<RegionStdCache> getAllRegionCaches() {
        List<RegionStdCache> list = new ArrayList<RegionStdCache>();
        for (Map.Entry<String, StdCacheItem> value : cachesMap.entrySet()) {
            if (null != value.getValue().regionCache) {
                list.add(value.getValue().regionCache);
            }
        }
        return list;
    }

    /**
     * Pairs a cache class name with its instance, created at construction when preLoad is set and
     * otherwise left null until getRegionCache builds it.
     */
    private class StdCacheItem {
        public String className;
        public RegionStdCache regionCache;

        public StdCacheItem(String className, boolean preLoad) {
            this.className = null;
            this.regionCache = null;

            this.className = className;
            if (preLoad) {
                try {
                    this.regionCache = (RegionStdCache) Class.forName(this.className).newInstance();
                } catch (Throwable e) {
                    // A failed preload leaves the cache null, so getRegionCache tries again on
                    // first lookup.
                    this.regionCache = null;
                }
            } else {
                this.regionCache = null;
            }
        }
    }
}
