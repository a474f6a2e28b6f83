/*
 * Finds the index areas that a street, door, static, volatile, landmark or admin search should
 * query, starting from an address, a geocoding request, a geocoded address, a point with or
 * without a radius, or a set of geohashes. Entry points first resolve states. They do this through
 * getStateList, which runs an address through a chain of admin searcher lookups and caches the
 * result in STATE_CACHE, or through nearby-state and nearby-country queries around an anchor.
 * Protected helpers then merge the per-state or per-country lookups from IndexAreaUtils, dropping
 * duplicates. Most public entry points push an STimer trace through AddressAdminSearcher.logSTimer
 * and pop it in a finally block, so push and pop stay paired even when a lookup throws. All state
 * is static: the bounded state cache, the shared empty list and the IndexAreaUtils instance.
 */
package com.fenvovel.onboard.search.address.helper;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtils;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class is a helpful config reader to geographic distribution information of index of
 * address-search
 */
public class IndexAreaConfigHelper {

    private static Product product = Product.parse(ServiceFactory.getIndexMetaInfoService().getProgram());
    /**
     * Shared lookup object that every helper below uses for its per-country and per-state queries;
     * isLimitedIndexAreas calls IndexAreaUtil.getInstance() itself instead.
     */
    private static IndexAreaUtils indexAreaUtils = IndexAreaUtil.getInstance();
    /**
     * Bounded cache of getStateList results, keyed by generateStateCacheKey. With the library's
     * default weigher each entry weighs one, so at most 50 keys are kept and the least recently
     * used key is evicted first. A cache hit returns the stored list itself, so callers must not
     * modify lists they get from getStateList.
     */
    public static final ConcurrentLinkedHashMap<String, List<State>> STATE_CACHE
        = new ConcurrentLinkedHashMap.Builder<String, List<State>>().maximumWeightedCapacity(50).build();
    /**
     * One shared empty result, stored under every key for which no lookup step found a state.
     * Repeated lookups of that key are then answered from the cache instead of running every
     * searcher query again.
     */
    private static final List<State> EMPTY_STATE_LIST = new ArrayList<State>();
    /**
     * Counts cache hits and misses as values on the current thread's STimer, one counter for each
     * distinct mix of caller and cache key.
     */
    public static class CacheLogger {
        public static void logCacheHit(String log, String caller) {
            logCache(caller + " " + log, "hit ");
        }

        public static void logCacheMiss(String log, String caller) {
            logCache(caller + " " + log, "miss ");
        }

        /**
         * Builds the counter name as prefix, then caller, then key, so a miss from getStateList
         * for key "acc:usa,s:ca," is counted under "miss getStateList acc:usa,s:ca,". It then
         * reads the current count from the active timer and stores that count plus one: a first
         * miss stores 1 and the next stores 2.
         */
        private static void logCache(String log, String prefix) {
            // only record metrics when a timer is active on this thread
            if (STimer.get() == null) {
                return;
            }
            String cacheKey = prefix + log;
            Map<String, Object> values = STimer.get().getValues();
            Object count = null;
            // The values map may be null before anything has been recorded; that case is handled
            // like a counter that does not exist yet.
            if (values != null) {
                count = values.get(cacheKey);
            }
            if (count == null) {
                STimer.info(cacheKey, 1);
            } else {
                // The stored count is cast to int, so a counter name must only ever hold integer
                // values.
                STimer.info(cacheKey, 1 + (int) count);
            }
        }
    }

    /**
     * Get all the Country information in the index
     *
     * @return
     */
    public static List<ACCountry> getACCountries(List<IndexArea> areas) {
        // Flattens the countries of each area's IndexCountry list in area order, skipping null
        // areas and areas with no countries. A country covered by two areas appears twice, since
        // the result is a List. Null or empty input returns an empty list, never null.
        List<ACCountry> indexCountries = new ArrayList<ACCountry>();
        if (CollectionUtils.isEmpty(areas)) {
            return indexCountries;
        }
        for (IndexArea ia : areas) {
            if (ia == null || CollectionUtils.isEmpty(ia.getIndexCountryList())) {
                continue;
            }
            for (IndexCountry ic : ia.getIndexCountryList()) {
                indexCountries.add(ic.getCountry());
            }
        }
        return indexCountries;
    }


    /**
     * Is the count of the IndexAreas for the AC countries is less than or equal to 5?
     *
     * @return
     */
    public static boolean isLimitedIndexAreas(ACCountry indexCountry) {
        // Counts the country-wide street index areas. A country with no areas counts as not
        // limited, so 0 areas returns false, 3 returns true and 6 returns false.
        List<IndexArea> areas = IndexAreaUtil.getInstance().getStreetIndexAreas(indexCountry, null);
        return CollectionUtils.isNotEmpty(areas) && areas.size() <= 5;
    }

    /**
     * provide Index Areas for Street search base on geo information
     */
    public static List<IndexArea> getStreetIndexAreas(GeoCode anchor) {
        // Pushes a trace timer that the finally block pops. Each country within radius 80 of the
        // anchor is handled on its own. If any nearby states fall in that country, those states
        // are used; if none do, the country adds its country-wide area only when it has exactly
        // one.
        AddressAdminSearcher.logSTimer();
        try {
            // find the nearby countries firstly
            Collection<ACCountry> countries =
                    AreaAddressSearcherFactory.getAddressAdminSearcher().getWithinCountries(anchor, 80);
            // find the nearby states.
            Collection<State> nearbyStates =
                    AreaAddressSearcherFactory.getAddressAdminSearcher().getNearByStates(anchor);

            // Country-level areas are gathered here during the loop; state-level areas are
            // appended once, after it.
            List<IndexArea> countryIndexList = new ArrayList<IndexArea>();
            Collection<State> states = new ArrayList<State>();

            for (ACCountry country : countries) {
                Collection<State> statesInCurrentCountry = new ArrayList<State>();

                if (CollectionUtils.isNotEmpty(nearbyStates)) {
                    for (State state : nearbyStates) {
                        // Only the nearby states of the current country are grouped here, so each
                        // country decides by itself whether its states or its single area are
                        // used.
                        if (state.getCountry().equals(country)) {
                            statesInCurrentCountry.add(state);
                        }
                    }
                }
                // If no nearby state found, use the country's index area when it has exactly one
                if (statesInCurrentCountry.isEmpty()) {
                    List<IndexArea> indexAreas = getStreetIndexAreas(country, null);
                    // Example: a country within range that has no nearby state and three street
                    // areas adds nothing, while one with exactly one area adds that area.
                    if (CollectionUtils.isNotEmpty(indexAreas) && indexAreas.size() == 1) {
                        countryIndexList.addAll(indexAreas);
                    }
                } else {
                    states.addAll(statesInCurrentCountry);
                }
            }
            if (CollectionUtils.isNotEmpty(states)) {
                // The nearby states from all countries are resolved in one call, so an area shared
                // by several states is added only once by the set inside
                // getStreetIndexAreas(Collection<State>).
                countryIndexList.addAll(getStreetIndexAreas(states));
            }
            return countryIndexList;

        } finally {
            // Pops the timer pushed by logSTimer even when a searcher throws, which keeps the
            // trace stack balanced.
            STimer.pop();
        }
    }

    /**
     * provide Index Areas for Street search base on Request
     *
     * @param request
     * @return
     */
    public static Collection<IndexArea> getStreetIndexAreas(GeoCodingRequest request) {
        // Returns null, not an empty collection, for search types other than STREET, XSTREET and
        // KOR_OLD_ADDRESS, and for a country that cannot be parsed; callers must tell null apart
        // from an empty result. KOR_OLD_ADDRESS requests always use KORSUB, even when the address
        // country could not be parsed.
        AddressAdminSearcher.logSTimer();
        try {
            // Unsupported geocoding type
            if (request.getType() != GeoCodingRequest.SearchType.STREET && request.getType() != GeoCodingRequest.SearchType.XSTREET
                && request.getType() != GeoCodingRequest.SearchType.KOR_OLD_ADDRESS) {
                return null;
            }
            ACCountry indexCountry = KnowledgeUtil.getInstance().parseACCountry(request.getAddress().getCountry());

            if (request.getType() == GeoCodingRequest.SearchType.KOR_OLD_ADDRESS) {
                indexCountry = ACCountry.KORSUB;
            }
            // unsupported country
            if (indexCountry == null) {
                return null;
            }
            // States from the main standardized address and from each multi-admin variant are
            // merged in a HashSet, so a state found by several variants is looked up only once.
            Set<State> states = new HashSet<State>();
            states.addAll(getStateList(request.getStdAddress()
                , indexCountry
                , request.getAnchorpoint()
                , request.getLocationContext()));
            if (CollectionUtils.isNotEmpty(request.getStdMultiAdmins())) {
                for (StdAddress stdMultiAdmin : request.getStdMultiAdmins()) {
                    states.addAll(getStateList(stdMultiAdmin
                        , indexCountry
                        , request.getAnchorpoint()
                        , request.getLocationContext()));
                }
            }
            // try with states firstly
            if (CollectionUtils.isNotEmpty(states)) {
                // A state match wins outright; the country-level lookup below runs only when no
                // address variant resolved any state.
                return getStreetIndexAreas(states);
            }
            // try with country
            List<IndexArea> res = getStreetIndexAreasByCountries(Arrays.asList(new ACCountry[] {indexCountry}));
            // Example: a country-level lookup that yields three areas returns an empty collection
            // in NA but all three elsewhere; zero or one area is returned unchanged in both cases.
            if (Region.is(Region.NA)) {
                // for NA, only support states. We do not support country level search
                return res.size() <= 1 ? res : CollectionUtils.emptyCollection();
            } else {
                return res;
            }

        } finally {
            STimer.pop();
        }
    }

    /**
     * provide Index Areas for Door search base on Request
     *
     * @param request
     * @return
     */
    public static List<IndexArea> getDoorIndexAreas(GeoCodingRequest request) {
        // Door variant of the request path. It accepts only STREET and XSTREET requests and
        // returns null for any other type.
        AddressAdminSearcher.logSTimer();
        try {
            // Unsupported geocoding type
            if (request.getType() != GeoCodingRequest.SearchType.STREET && request.getType() != GeoCodingRequest.SearchType.XSTREET) {
                return null;
            }
            // unsupported country
            ACCountry indexCountry = ACCountry.parseBasicCountry(request.getAddress().getCountry());
            if (indexCountry == null) {
                return null;
            }
            Set<State> states = new HashSet<State>();
            states.addAll(getStateList(request.getStdAddress()
                , indexCountry
                , request.getAnchorpoint()
                , request.getLocationContext()));
            if (CollectionUtils.isNotEmpty(request.getStdMultiAdmins())) {
                for (StdAddress stdMultiAdmin : request.getStdMultiAdmins()) {
                    states.addAll(getStateList(stdMultiAdmin
                        , indexCountry
                        , request.getAnchorpoint()
                        , request.getLocationContext()));
                }
            }

            // With no resolved states this returns null rather than country-wide areas, because
            // getDoorIndexAreas(Collection<State>) returns null for empty input.
            return getDoorIndexAreas(states);

        } finally {
            STimer.pop();
        }
    }

    /**
     * provide Index Areas for Street search base on country + geocode + address
     * @param address
     * @param indexCountry
     * @param anchor
     * @return
     */
    public static List<IndexArea> getStreetIndexAreas(Address address, ACCountry indexCountry, GeoCode anchor) {
        // Standardizes the raw address with the country's region cache and resolves states with no
        // location context, then merges the street areas of each state. If no state resolves, the
        // helper falls back to its lookup with null country and null state instead of returning
        // null.
        AddressAdminSearcher.logSTimer();
        try {
            // unsupported country
            if (indexCountry == null) {
                return null;
            }
            RegionStdCache stdCache = StdCacheManager.getRegionCache(indexCountry, null);
            StdAddress stdAddress = new StdAddress(address, stdCache);
            Collection<State> states = getStateList(stdAddress, indexCountry, anchor, null);
            return getStreetIndexAreas(states);

        } finally {
            STimer.pop();
        }
    }


    /**
     * provide Index Areas for Static search base on geo information
     */
    public static List<IndexArea> getStaticIndexAreas(GeoCode anchor) {
        // Chooses between a state lookup and a country lookup. If at least one nearby state
        // belongs to a country within radius 80, static areas are looked up by the nearby states;
        // otherwise they are looked up by those countries. An empty country list ends in the
        // lookup with null country and null state.
        AddressAdminSearcher.logSTimer();
        try {
            // find the nearby countries firstly
            Collection<ACCountry> countries =
                    AreaAddressSearcherFactory.getAddressAdminSearcher().getWithinCountries(anchor, 80);
            // find the nearby states.
            Collection<State> nearbyStates =
                    AreaAddressSearcherFactory.getAddressAdminSearcher().getNearByStates(anchor);

            Collection<State> states = new ArrayList<State>();
            // nearbyStates is iterated without a null check, so the admin searcher must return a
            // collection here, even if it is empty.
            for (State state : nearbyStates) {
                if (countries.contains(state.getCountry()))
                    states.add(state);
            }
            if (CollectionUtils.isNotEmpty(states))
                return getStaticIndexAreas(nearbyStates);
            else
                return getStaticIndexAreasByCountries(countries);

        } finally {
            STimer.pop();
        }
    }

    /**
     * Converts the point to a GeoCode by latitude and longitude and delegates; the delegate pushes
     * and pops the timer.
     */
    public static List<IndexArea> getStaticIndexAreas(GeoPoint anchor, double radius) {
        GeoCode geo = new GeoCode(anchor.getLat(), anchor.getLon());
        return getStaticIndexAreas(geo, radius);
    }


    /**
     * Radius variant: states within the radius win. Only when none are found are countries within
     * the same radius used, and those come from SearcherFactory's admin searcher rather than the
     * address admin searcher.
     */
    public static List<IndexArea> getStaticIndexAreas(GeoCode anchor, double radius) {
        AddressAdminSearcher.logSTimer();
        try {
            Collection<State> states = AreaAddressSearcherFactory.getAddressAdminSearcher().getStatesNearBy(anchor, radius);
            if (CollectionUtils.isNotEmpty(states))
                return getStaticIndexAreas(states);
            else {
                Collection<ACCountry> countries = SearcherFactory.getAdminSearcher().getWithinCountries(anchor, radius);
                return getStaticIndexAreasByCountries(countries);
            }
        } finally {
            STimer.pop();
        }

    }

    /**
     * Geohash variant of the same choice between states and countries; unlike its siblings it
     * pushes no trace timer.
     */
    public static List<IndexArea> getStaticIndexAreasByGeohashes(Collection<String> geohashes) {
        Collection<State> states = AreaAddressSearcherFactory.getAddressAdminSearcher().getStatesByGeohash(geohashes);
        if (CollectionUtils.isNotEmpty(states))
            return getStaticIndexAreas(states);
        else {
            Collection<ACCountry> countries = SearcherFactory.getAdminSearcher().getCountriesByGeohash(geohashes);
            return getStaticIndexAreasByCountries(countries);
        }
    }

    /**
     * provide Index Areas for Static address search base on country + geocode + address
     * @param address
     * @param indexCountry
     * @param anchor
     * @return
     */
    public static List<IndexArea> getStaticIndexAreas(Address address, ACCountry indexCountry, GeoCode anchor) {
        // Follows the same standardize-then-resolve path as getStreetIndexAreas(Address,
        // ACCountry, GeoCode), but ends in the per-state static lookup.
        AddressAdminSearcher.logSTimer();
        try {
            RegionStdCache stdCache = StdCacheManager.getRegionCache(indexCountry, null);
            StdAddress stdAddress = new StdAddress(address, stdCache);
            Collection<State> states = getStateList(stdAddress, indexCountry, anchor, null);
            return getStaticIndexAreas(states);

        } finally {
            STimer.pop();
        }
    }

    /**
     * provide Index Areas for Static address search base on geoCodedAddress
     * @param
     * @return
     */
    public static List<IndexArea> getStaticIndexAreas(GeoCodedAddress geoCodedAddress) {
        // Skips state resolution: it uses the geocoded address's country, mapped from its ISO2
        // name, and its original state name directly. Returns null when the address, the country
        // mapping or a non-blank state name is missing. Otherwise it returns an unmodifiable view,
        // so callers cannot add to or remove from the result.
        AddressAdminSearcher.logSTimer();
        try {
            if (null == geoCodedAddress || null == geoCodedAddress.getAddress()) {
                return null;
            }
            StdAddress stdAddress = geoCodedAddress.getAddress();
            ACCountry indexCountry = ACCountry.parseBasicCountry(stdAddress.getCountry().getIso2Name());
            // unsupported country
            if (indexCountry == null) {
                return null;
            }
            String stateName = null;
            if (null == stdAddress.getState() || StringUtils.isBlank(stdAddress.getState().getOriginalName())) {
                return null;
            } else {
                stateName = stdAddress.getState().getOriginalName();
            }
            List<IndexArea> res = indexAreaUtils.getStaticIndexAreas(indexCountry, stateName);
            return Collections.unmodifiableList(res);

        } finally {
            STimer.pop();
        }
    }

    /**
     * provide Volatile Index Areas for search base on geo information
     */
    public static List<IndexArea> getVolatileIndexAreas(GeoCode anchor) {
        // Volatile counterpart of getStaticIndexAreas(GeoCode). It makes the same choice between
        // nearby states and countries within radius 80.
        AddressAdminSearcher.logSTimer();
        try {
            // find the nearby countries firstly
            Collection<ACCountry> countries =
                    AreaAddressSearcherFactory.getAddressAdminSearcher().getWithinCountries(anchor, 80);
            // find the nearby states.
            Collection<State> nearbyStates =
                    AreaAddressSearcherFactory.getAddressAdminSearcher().getNearByStates(anchor);

            Collection<State> states = new ArrayList<State>();
            for (State state : nearbyStates) {
                if (countries.contains(state.getCountry()))
                    states.add(state);
            }
            if (CollectionUtils.isNotEmpty(states))
                return getVolatileIndexAreas(nearbyStates);
            else
                return getVolatileIndexAreasByCountries(countries);

        } finally {
            STimer.pop();
        }
    }

    /**
     * Volatile counterpart of the radius variant: states within the radius first, then countries
     * within the same radius.
     */
    public static List<IndexArea> getVolatileIndexAreas(GeoCode anchor, double radius) {
        AddressAdminSearcher.logSTimer();
        try {
            Collection<State> states = AreaAddressSearcherFactory.getAddressAdminSearcher().getStatesNearBy(anchor, radius);
            if (CollectionUtils.isNotEmpty(states))
                return getVolatileIndexAreas(states);
            else {
                Collection<ACCountry> countries = SearcherFactory.getAdminSearcher().getWithinCountries(anchor, radius);
                return getVolatileIndexAreasByCountries(countries);
            }
        } finally {
            STimer.pop();
        }

    }

    /**
     * provide Volatile Index Areas for address search base on country + geocode + address
     * @param address
     * @param indexCountry
     * @param anchor
     * @return
     */
    public static List<IndexArea> getVolatileIndexAreas(Address address, ACCountry indexCountry, GeoCode anchor) {
        // Returns null for a null index country before any standardization; otherwise it resolves
        // states from the address and merges their volatile areas.
        AddressAdminSearcher.logSTimer();
        try {
            // unsupported country
            if (indexCountry == null) {
                return null;
            }

            RegionStdCache stdCache = StdCacheManager.getRegionCache(indexCountry, null);
            StdAddress stdAddress = new StdAddress(address, stdCache);

            Collection<State> states = getStateList(stdAddress, indexCountry, anchor, null);
            return getVolatileIndexAreas(states);

        } finally {
            STimer.pop();
        }
    }


    /**
     * provide Volatile Index Areas for address search base on geoCodedAddress
     * @param
     * @return
     */
    public static List<IndexArea> getVolatileIndexAreas(GeoCodedAddress geoCodedAddress) {
        // Volatile counterpart of the geocoded-address variant. It returns null on the same
        // missing inputs and wraps the lookup result in an unmodifiable view.
        AddressAdminSearcher.logSTimer();
        try {
            if (null == geoCodedAddress || null == geoCodedAddress.getAddress()) {
                return null;
            }
            StdAddress stdAddress = geoCodedAddress.getAddress();
            ACCountry indexCountry = ACCountry.parseBasicCountry(stdAddress.getCountry().getIso2Name());
            // unsupported country
            if (indexCountry == null) {
                return null;
            }
            String stateName = null;
            if (null == stdAddress.getState() || StringUtils.isBlank(stdAddress.getState().getOriginalName())) {
                return null;
            } else {
                stateName = stdAddress.getState().getOriginalName();
            }
            return Collections.unmodifiableList(indexAreaUtils.getVolatileIndexAreas(indexCountry, stateName));

        } finally {
            STimer.pop();
        }
    }


    /**
     * provide Index Areas for landmark base on geo information
     */
    public static List<IndexArea> getLandmarkIndexAreas(GeoCode anchor) {
        // Landmark counterpart of the anchor variant, with the same choice between nearby states
        // and countries within radius 80.
        AddressAdminSearcher.logSTimer();
        try {
            // find the nearby countries firstly
            Collection<ACCountry> countries =
                    AreaAddressSearcherFactory.getAddressAdminSearcher().getWithinCountries(anchor, 80);
            // find the nearby states.
            Collection<State> nearbyStates =
                    AreaAddressSearcherFactory.getAddressAdminSearcher().getNearByStates(anchor);

            Collection<State> states = new ArrayList<State>();
            for (State state : nearbyStates) {
                if (countries.contains(state.getCountry()))
                    states.add(state);
            }
            if (CollectionUtils.isNotEmpty(states))
                return getLandmarkIndexAreas(nearbyStates);
            else
                return getLandmarkIndexAreasByCountries(countries);

        } finally {
            STimer.pop();
        }
    }

    /**
     * Landmark counterpart of the radius variant: states within the radius first, then countries
     * within it.
     */
    public static List<IndexArea> getLandmarkIndexAreas(GeoCode anchor, double radius) {
        AddressAdminSearcher.logSTimer();
        try {
            Collection<State> states = AreaAddressSearcherFactory.getAddressAdminSearcher().getStatesNearBy(anchor, radius);
            if (CollectionUtils.isNotEmpty(states))
                return getLandmarkIndexAreas(states);
            else {
                Collection<ACCountry> countries = SearcherFactory.getAdminSearcher().getWithinCountries(anchor, radius);
                return getLandmarkIndexAreasByCountries(countries);
            }
        } finally {
            STimer.pop();
        }

    }

    /**
     * provide Index Areas for address search base on country + geocode + address
     * @param address
     * @param indexCountry
     * @param anchor
     * @return
     */
    public static List<IndexArea> getLandmarkIndexAreas(Address address, ACCountry indexCountry, GeoCode anchor) {
        // Returns null for a null index country; otherwise it standardizes the address, resolves
        // states and merges their landmark areas.
        AddressAdminSearcher.logSTimer();
        try {
            // unsupported country
            if (indexCountry == null) {
                return null;
            }

            RegionStdCache stdCache = StdCacheManager.getRegionCache(indexCountry, null);
            StdAddress stdAddress = new StdAddress(address, stdCache);

            Collection<State> states = getStateList(stdAddress, indexCountry, anchor, null);
            return getLandmarkIndexAreas(states);

        } finally {
            STimer.pop();
        }
    }

    /**
     * provide Index Areas for address search base on geoCodedAddress
     * @param
     * @return
     */
    public static List<IndexArea> getLandmarkIndexAreas(GeoCodedAddress geoCodedAddress) {
        // Landmark counterpart of the geocoded-address variant. It uses the address's own country
        // and state name and returns an unmodifiable view, or null on missing inputs.
        AddressAdminSearcher.logSTimer();
        try {
            if (null == geoCodedAddress || null == geoCodedAddress.getAddress()) {
                return null;
            }
            StdAddress stdAddress = geoCodedAddress.getAddress();
            ACCountry indexCountry = ACCountry.parseBasicCountry(stdAddress.getCountry().getIso2Name());
            // unsupported country
            if (indexCountry == null) {
                return null;
            }
            String stateName = null;
            if (null == stdAddress.getState() || StringUtils.isBlank(stdAddress.getState().getOriginalName())) {
                return null;
            } else {
                stateName = stdAddress.getState().getOriginalName();
            }
            return Collections.unmodifiableList(indexAreaUtils.getLandmarkIndexAreas(indexCountry, stateName));

        } finally {
            STimer.pop();
        }
    }

    /**
     * Merges the street areas of each state, keyed by the state's country and name. The HashSet
     * removes areas shared by several states, so the returned list does not follow input order.
     * Null or empty input falls through to the lookup with null country and null state rather than
     * returning an empty list.
     */
    protected static List<IndexArea> getStreetIndexAreas(Collection<State> states) {
        if (CollectionUtils.isEmpty(states)) {
            return indexAreaUtils.getStreetIndexAreas(null, null);
        }
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        if (CollectionUtils.isNotEmpty(states)) {
            for (State state : states) {
                indexAreas.addAll(indexAreaUtils.getStreetIndexAreas(state.getCountry(), state.getName()));
            }
        }
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Country-wide merge of street areas, one lookup per country with a null state; duplicates
     * across countries collapse in the set.
     */
    protected static List<IndexArea> getStreetIndexAreasByCountries(Collection<ACCountry> countries) {
        if (CollectionUtils.isEmpty(countries)) {
            return indexAreaUtils.getStreetIndexAreas(null, null);
        }
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        if (CollectionUtils.isNotEmpty(countries)) {
            for (ACCountry country : countries) {
                indexAreas.addAll(indexAreaUtils.getStreetIndexAreas(country, null));
            }
        }
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Merges the country's street areas for each named state, or takes the country-wide areas when
     * the name collection is null or empty. fillCountryAreas then adds street areas if nothing was
     * found. indexCountries starts empty and is only used as scratch space inside
     * fillCountryAreas.
     */
    protected static List<IndexArea> getStreetIndexAreas(ACCountry country, Collection<String> states) {
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        Set<ACCountry> indexCountries = new HashSet<ACCountry>();
        if (CollectionUtils.isNotEmpty(states)) {
            for (String state : states) {
                indexAreas.addAll(indexAreaUtils.getStreetIndexAreas(country, state));
            }
        } else {
            indexAreas.addAll(indexAreaUtils.getStreetIndexAreas(country, null));
        }
        fillCountryAreas(country, indexAreas, indexCountries);
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Door counterpart. Because fillCountryAreas falls back to street areas, a country with no
     * door areas under the given states returns its street areas instead of an empty list.
     */
    protected static List<IndexArea> getDoorIndexAreas(ACCountry country, Collection<String> states) {
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        Set<ACCountry> indexCountries = new HashSet<ACCountry>();
        if (CollectionUtils.isNotEmpty(states)) {
            for (String state : states) {
                indexAreas.addAll(indexAreaUtils.getDoorIndexAreas(country, state));
            }
        } else {
            indexAreas.addAll(indexAreaUtils.getDoorIndexAreas(country, null));
        }
        fillCountryAreas(country, indexAreas, indexCountries);
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Returns null, not an empty list, for null or empty input; otherwise it returns the merged
     * door areas of each state. Unlike the helpers that take a country and state names, it applies
     * no street-area fallback.
     */
    protected static List<IndexArea> getDoorIndexAreas(Collection<State> states) {
        if (CollectionUtils.isEmpty(states)) {
            return null;
        }
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        if (CollectionUtils.isNotEmpty(states)) {
            for (State state : states) {
                indexAreas.addAll(indexAreaUtils.getDoorIndexAreas(state.getCountry(), state.getName()));
            }
        }
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Admin counterpart of getDoorIndexAreas(Collection<State>). It also returns null on empty
     * input and applies no street fallback.
     */
    protected static List<IndexArea> getAdminIndexAreas(Collection<State> states) {
        if (CollectionUtils.isEmpty(states)) {
            return null;
        }
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        if (CollectionUtils.isNotEmpty(states)) {
            for (State state : states) {
                indexAreas.addAll(indexAreaUtils.getAdminIndexAreas(state.getCountry(), state.getName()));
            }
        }
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Admin counterpart of the helpers that take a country and state names; when no admin area is
     * found it falls back to the country's street areas.
     */
    protected static List<IndexArea> getAdminIndexAreas(ACCountry country, Collection<String> states) {
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        Set<ACCountry> indexCountries = new HashSet<ACCountry>();
        if (CollectionUtils.isNotEmpty(states)) {
            for (String state : states) {
                indexAreas.addAll(indexAreaUtils.getAdminIndexAreas(country, state));
            }
        } else {
            indexAreas.addAll(indexAreaUtils.getAdminIndexAreas(country, null));
        }
        fillCountryAreas(country, indexAreas, indexCountries);
        return new ArrayList<IndexArea>(indexAreas);
    }


    /**
     * The only public helper taking a country and state names. It wraps the same
     * merge-plus-fallback logic in a trace timer push and pop.
     */
    public static List<IndexArea> getStaticIndexAreas(ACCountry country, Collection<String> states) {
        AddressAdminSearcher.logSTimer();
        try {
            Set<IndexArea> indexAreas = new HashSet<IndexArea>();
            Set<ACCountry> indexCountries = new HashSet<ACCountry>();
            if (CollectionUtils.isNotEmpty(states)) {
                for (String state : states) {
                    indexAreas.addAll(indexAreaUtils.getStaticIndexAreas(country, state));
                }
            } else {
                indexAreas.addAll(indexAreaUtils.getStaticIndexAreas(country, null));
            }
            fillCountryAreas(country, indexAreas, indexCountries);
            return new ArrayList<IndexArea>(indexAreas);

        } finally {
            STimer.pop();
        }
    }

    /**
     * Volatile counterpart of the helpers that take a country and state names, including the
     * fallback to street areas when no volatile area is found.
     */
    protected static List<IndexArea> getVolatileIndexAreas(ACCountry country, Collection<String> states) {
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        Set<ACCountry> indexCountries = new HashSet<ACCountry>();
        if (CollectionUtils.isNotEmpty(states)) {
            for (String state : states) {
                indexAreas.addAll(indexAreaUtils.getVolatileIndexAreas(country, state));
            }
        } else {
            indexAreas.addAll(indexAreaUtils.getVolatileIndexAreas(country, null));
        }
        fillCountryAreas(country, indexAreas, indexCountries);
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Landmark counterpart of the helpers that take a country and state names, including the
     * fallback to street areas when no landmark area is found.
     */
    protected static List<IndexArea> getLandmarkIndexAreas(ACCountry country, Collection<String> states) {
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        Set<ACCountry> indexCountries = new HashSet<ACCountry>();
        if (CollectionUtils.isNotEmpty(states)) {
            for (String state : states) {
                indexAreas.addAll(indexAreaUtils.getLandmarkIndexAreas(country, state));
            }
        } else {
            indexAreas.addAll(indexAreaUtils.getLandmarkIndexAreas(country, null));
        }
        fillCountryAreas(country, indexAreas, indexCountries);
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Merges the static areas of each state; null or empty input falls through to the lookup with
     * null country and null state.
     */
    protected static List<IndexArea> getStaticIndexAreas(Collection<State> states) {
        if (CollectionUtils.isEmpty(states)) {
            return indexAreaUtils.getStaticIndexAreas(null, null);
        }
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        if (CollectionUtils.isNotEmpty(states)) {
            for (State state : states) {
                indexAreas.addAll(indexAreaUtils.getStaticIndexAreas(state.getCountry(), state.getName()));
            }
        }
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Country-wide merge of static areas, with the lookup using null country and null state for
     * null or empty input.
     */
    protected static List<IndexArea> getStaticIndexAreasByCountries(Collection<ACCountry> countries) {
        if (CollectionUtils.isEmpty(countries)) {
            return indexAreaUtils.getStaticIndexAreas(null, null);
        }
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        if (CollectionUtils.isNotEmpty(countries)) {
            for (ACCountry country : countries) {
                indexAreas.addAll(indexAreaUtils.getStaticIndexAreas(country, null));
            }
        }
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Merges the volatile areas of each state; null or empty input uses the lookup with null
     * country and null state.
     */
    protected static List<IndexArea> getVolatileIndexAreas(Collection<State> states) {
        if (CollectionUtils.isEmpty(states)) {
            return indexAreaUtils.getVolatileIndexAreas(null, null);
        }
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        if (CollectionUtils.isNotEmpty(states)) {
            for (State state : states) {
                indexAreas.addAll(indexAreaUtils.getVolatileIndexAreas(state.getCountry(), state.getName()));
            }
        }
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Country-wide merge of volatile areas, with the same handling of empty input as the state
     * version.
     */
    protected static List<IndexArea> getVolatileIndexAreasByCountries(Collection<ACCountry> countries) {
        if (CollectionUtils.isEmpty(countries)) {
            return indexAreaUtils.getVolatileIndexAreas(null, null);
        }
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        if (CollectionUtils.isNotEmpty(countries)) {
            for (ACCountry country : countries) {
                indexAreas.addAll(indexAreaUtils.getVolatileIndexAreas(country, null));
            }
        }
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Merges the landmark areas of each state; null or empty input uses the lookup with null
     * country and null state.
     */
    protected static List<IndexArea> getLandmarkIndexAreas(Collection<State> states) {
        if (CollectionUtils.isEmpty(states)) {
            return indexAreaUtils.getLandmarkIndexAreas(null, null);
        }
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        if (CollectionUtils.isNotEmpty(states)) {
            for (State state : states) {
                indexAreas.addAll(indexAreaUtils.getLandmarkIndexAreas(state.getCountry(), state.getName()));
            }
        }
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Country-wide merge of landmark areas, with the same handling of empty input as the state
     * version.
     */
    protected static List<IndexArea> getLandmarkIndexAreasByCountries(Collection<ACCountry> countries) {
        if (CollectionUtils.isEmpty(countries)) {
            return indexAreaUtils.getLandmarkIndexAreas(null, null);
        }
        Set<IndexArea> indexAreas = new HashSet<IndexArea>();
        if (CollectionUtils.isNotEmpty(countries)) {
            for (ACCountry country : countries) {
                indexAreas.addAll(indexAreaUtils.getLandmarkIndexAreas(country, null));
            }
        }
        return new ArrayList<IndexArea>(indexAreas);
    }

    /**
     * Collects every country covered by the found areas into indexCountries, then adds the
     * country's street areas only when nothing was found. Since indexCountries is filled only from
     * indexAreas, an empty indexAreas always leaves it without that country, so the fallback fires
     * exactly when indexAreas is empty. Example: a landmark lookup for a country with no landmark
     * areas returns its street areas.
     */
    private static void fillCountryAreas(ACCountry country, Set<IndexArea> indexAreas, Set<ACCountry> indexCountries) {
        //fill countries
        for (IndexArea ia : indexAreas) {
            if (CollectionUtils.isNotEmpty(ia.getIndexCountryList())) {
                for (IndexCountry ic : ia.getIndexCountryList()) {
                    indexCountries.add(ic.getCountry());
                }
            }
        }
        // nothing found: fall back to the country's street index areas
        if (!indexCountries.contains(country) && CollectionUtils.isEmpty(indexAreas)) {
            List<IndexArea> streetAreas = indexAreaUtils.getStreetIndexAreas(country, null);
            if (CollectionUtils.isNotEmpty(streetAreas)) {
                indexAreas.addAll(streetAreas);
            }
        }
    }

    /**
     * Builds a lowercase, comma-separated key from everything that steers getStateList: index
     * country, locality, city, county, state, address country, postal code, the context state and
     * the anchor. Parts that are null or empty are left out. For example, an index country and
     * address country with ISO3 name USA, city "San Jose", state "CA" and no anchor give
     * "acc:usa,ci:san jose,s:ca,ct:usa,". Lowercasing with Locale.ROOT keeps keys independent of
     * the default locale, so "CA" and "ca" share one entry.
     */
    private static String generateStateCacheKey(StdAddress stdAddress, ACCountry indexCountry, GeoCode anchor, LocationContext cockpitLocationContext) {
        StringBuilder key = new StringBuilder();
        if (indexCountry != null) {
            key.append("acc:").append(indexCountry.getIso3Name().toLowerCase(Locale.ROOT)).append(",");
        }
        if (stdAddress != null) {
            if (stdAddress.getLocality() != null && StringUtils.isNotEmpty(stdAddress.getLocality().getOriginalName()))
                key.append("l:").append(stdAddress.getLocality().getOriginalName().toLowerCase(Locale.ROOT)).append(",");
            if (stdAddress.getCity() != null && StringUtils.isNotEmpty(stdAddress.getCity().getOriginalName()))
                key.append("ci:").append(stdAddress.getCity().getOriginalName().toLowerCase(Locale.ROOT)).append(",");
            if (stdAddress.getCounty() != null && StringUtils.isNotEmpty(stdAddress.getCounty().getOriginalName()))
                key.append("co:").append(stdAddress.getCounty().getOriginalName().toLowerCase(Locale.ROOT)).append(",");
            if (stdAddress.getState() != null && StringUtils.isNotEmpty(stdAddress.getState().getOriginalName()))
                key.append("s:").append(stdAddress.getState().getOriginalName().toLowerCase(Locale.ROOT)).append(",");
            if (stdAddress.getCountry() != null)
                key.append("ct:").append(stdAddress.getCountry().getIso3Name().toLowerCase(Locale.ROOT)).append(",");
            if (stdAddress.getPostalcode() != null && StringUtils.isNotEmpty(stdAddress.getPostalcode().getOriginalName()))
                key.append("p:").append(stdAddress.getPostalcode().getOriginalName().toLowerCase(Locale.ROOT)).append(",");
        }
        if (cockpitLocationContext != null && cockpitLocationContext.getState() != null && StringUtils.isNotEmpty(cockpitLocationContext.getState().getOriginalName())) {
            key.append("cs:").append(cockpitLocationContext.getState().getOriginalName().toLowerCase(Locale.ROOT)).append(",");
        }
        if (anchor != null) {
            key.append("ap:").append(anchor.toString());
        }
        return key.toString();
    }

    /**
     * Resolves candidate states by running lookup steps a to i in a fixed order, stopping at the
     * first of b, c, d or h that yields states, and caching every outcome under the generated key.
     * Any state from step a is kept in whatever is returned. Since steps e to g only add states,
     * any state from a, e, f or g makes the method return before the anchor step h. stdAddress
     * must be non-null whenever the key is not cached.
     */
    protected static List<State> getStateList(StdAddress stdAddress, ACCountry indexCountry, GeoCode anchor, LocationContext cockpitLocationContext) {
        String key = generateStateCacheKey(stdAddress, indexCountry, anchor, cockpitLocationContext);
        List<State> stateList = STATE_CACHE.get(key);
        if (stateList != null) {
            CacheLogger.logCacheHit(key, "getStateList");
            return stateList;
        }
        CacheLogger.logCacheMiss(key, "getStateList");
        Set<State> states = new HashSet<State>();
        // a). Get by country,state
        if (stdAddress.getCountry() != null && stdAddress.getState() != null && StringUtils.isNotEmpty(stdAddress.getState().getOriginalName())) {
            // Built straight from the address's ISO3 country and original state name, with no
            // searcher lookup.
            states.add(new State(stdAddress.getCountry().getIso3Name(), stdAddress.getState().getOriginalName()));
        }
        // b). Get all states by state String
        if (stdAddress.getState() != null && StringUtils.isNotEmpty(stdAddress.getState().getBody())) {
            // Looks up by the state body rather than its original name. The result counts only
            // when it lies in indexCountry, or when no index country is set; if it counts, the
            // list returned holds it plus any state from step a.
            State state = AreaAddressSearcherFactory.getAddressAdminSearcher().getStateByStateString(stdAddress.getState().getBody(), indexCountry);
            if (state != null && (indexCountry == null || indexCountry.equals(state.getCountry()))) {
                states.add(state);
                // The cache and the caller get separate copies, so changing the list returned on
                // this miss leaves the cached entry as it was.
                STATE_CACHE.put(key, new ArrayList<State>(states));
                return new ArrayList<State>(states);
            }
        }

        // c). Get all states by all fields
        Set<State> statesFromAllFields = AreaAddressSearcherFactory.getAddressAdminSearcher().getStatesByAllFields(stdAddress, indexCountry, cockpitLocationContext, anchor);
        // Removes any state outside indexCountry in place, so the searcher's result must be a
        // mutable collection.
        filterStatesByCountry(statesFromAllFields, indexCountry);
        if (CollectionUtils.isNotEmpty(statesFromAllFields)) {
            states.addAll(statesFromAllFields);
            STATE_CACHE.put(key, new ArrayList<State>(states));
            return new ArrayList<State>(states);
        }
        // d). Get all states by locality,city
        if (stdAddress.getCity() != null && stdAddress.getLocality() != null
                && StringUtils.isNotEmpty(stdAddress.getCity().getOriginalName()) && StringUtils.isNotEmpty(stdAddress.getLocality().getOriginalName())) {
            // Runs only when both city and locality are present; when it finds states it stops the
            // chain before the postal, county and city steps.
            Collection<State> statesFromCityLoc = AreaAddressSearcherFactory.getAddressAdminSearcher().getStatesByLocalityAndCity(stdAddress, indexCountry, cockpitLocationContext, anchor);
            filterStatesByCountry(statesFromCityLoc, indexCountry);
            if (CollectionUtils.isNotEmpty(statesFromCityLoc)) {
                for (State state : statesFromCityLoc) {
                    if (!states.contains(state)) {
                        states.add(state);
                    }
                }
                STATE_CACHE.put(key, new ArrayList<State>(states));
                return new ArrayList<State>(states);
            }

        }

        // e) Get all states by PostalCode
        if (stdAddress.getPostalcode() != null && StringUtils.isNotEmpty(stdAddress.getPostalcode().getOriginalName())) {
            // The postal code adds at most one state and does not end the chain; county and city
            // are still consulted afterwards.
            State state = AreaAddressSearcherFactory.getAddressAdminSearcher().getStateShortNameByPostalCode(stdAddress.getPostalcode().getOriginalName(), indexCountry, cockpitLocationContext, anchor);
            if (state != null && (indexCountry == null || indexCountry.equals(state.getCountry())))
                states.add(state);
        }


        // f). Get all states by county
        if (stdAddress.getCounty() != null && StringUtils.isNotEmpty(stdAddress.getCounty().getOriginalName())) {
            // County lookup adds its states after the country filter; the contains check keeps
            // states already found by earlier steps from being added twice.
            Collection<State> statesByCounty = AreaAddressSearcherFactory.getAddressAdminSearcher().getStatesByCounty(stdAddress.getCounty().getOriginalName(), indexCountry, cockpitLocationContext, anchor);
            filterStatesByCountry(statesByCounty, indexCountry);
            if (CollectionUtils.isNotEmpty(statesByCounty)) {
                for (State state : statesByCounty) {
                    if (!states.contains(state)) {
                        states.add(state);
                    }
                }
            }
        }

        // g). Get all states by city
        if (stdAddress.getCity() != null && StringUtils.isNotEmpty(stdAddress.getCity().getOriginalName())) {
            // City lookup, filtered to indexCountry only when it returns states; its states join
            // those from steps a, e and f.
            Collection<State> statesByCity = AreaAddressSearcherFactory.getAddressAdminSearcher().getStatesByCity(stdAddress.getCity().getOriginalName(), indexCountry, cockpitLocationContext, anchor);
            if (CollectionUtils.isNotEmpty(statesByCity)) {
                filterStatesByCountry(statesByCity, indexCountry);
                for (State state : statesByCity) {
                    if (!states.contains(state)) {
                        states.add(state);
                    }
                }
            }
        }

        // Steps a, e, f and g share this single exit; a non-empty set here also keeps the anchor
        // step from running.
        if (!CollectionUtils.isEmpty(states)) {
            STATE_CACHE.put(key, new ArrayList<State>(states));
            return new ArrayList<State>(states);
        }

        // h). Get all states by anchor point
        if (anchor != null && anchor.isValid()) {
            // Reached only when no address field produced a state; the anchor must also be valid.
            // The nearby states are filtered to indexCountry before they are cached.
            Collection<State> contextStates = AreaAddressSearcherFactory.getAddressAdminSearcher().getNearByStates(anchor, indexCountry);
            if (CollectionUtils.isNotEmpty(contextStates)) {
                filterStatesByCountry(contextStates, indexCountry);
                states.addAll(contextStates);
                STATE_CACHE.put(key, new ArrayList<State>(states));
                return new ArrayList<State>(states);
            }
        }

        // i). Nothing found: cache the empty result
        STATE_CACHE.put(key, EMPTY_STATE_LIST);
        // Every caller whose key resolved to nothing receives this same shared list instance.
        return EMPTY_STATE_LIST;
    }

    private static void filterStatesByCountry(Collection<State> states, ACCountry indexCountry) {
        // A null indexCountry turns filtering off. Otherwise states whose country differs are
        // removed through the iterator, which needs a collection that supports Iterator.remove.
        if(indexCountry == null) return;
        for(Iterator<State> it = states.iterator(); it.hasNext();) {
            State state = it.next();
            if(!indexCountry.equals(state.getCountry())) {
                it.remove();
            }
        }
    }
}
