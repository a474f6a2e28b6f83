/*
 * Holds one shared, size-bounded map from a normalized request key to lists of name candidates.
 * Callers build a Key from query, location, locale and intent, and toCacheKey folds these into one
 * lowercase string that both get and put use. The map keeps at most six entries and drops the
 * least recently used when full. get always hands back a new list, so callers may change it
 * freely, while put stores the caller's list itself, so later changes to that list show through.
 */
package com.fenvovel.onboard.search.wordsuggestion.cache;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NameCandidateCache {
    /**
     * Entry cap; with the library's default weight of one per entry, this is the maximum number of
     * keys held.
     */
    private static final int DEFAULT_CACHE_SIZE = 6;
    private static final int DEFAULT_GEOHASH_LEN = 6;

    /**
     * Bounded LRU map from the library; inserting a seventh key evicts the entry accessed least
     * recently.
     */
    private Map<String, List<NameCandidate>> nameCache = new ConcurrentLinkedHashMap
            .Builder<String, List<NameCandidate>>()
            .maximumWeightedCapacity(DEFAULT_CACHE_SIZE).build();

    /**
     * Private so the single instance comes only from getInstance.
     */
    private NameCandidateCache() {
    }

    public List<NameCandidate> get(Key key) {
        // A miss returns an empty list rather than null, so callers need no null check.
        List<NameCandidate> candidates = nameCache.get(key.toCacheKey());
        return null == candidates ? new ArrayList<NameCandidate>() : new ArrayList<>(candidates);
    }

    public void put(Key key, List<NameCandidate> candidates) {
        nameCache.put(key.toCacheKey(), candidates);
    }

    public static NameCandidateCache getInstance() {
        return NameCandidateCache.Holder.INSTANCE;
    }

    /**
     * Lazy holder: the instance is built on first getInstance call, and JVM class initialization
     * makes that creation thread-safe.
     */
    private static class Holder {
        public static final NameCandidateCache INSTANCE = new NameCandidateCache();
    }

    public static class Key {
        private String query;
        private GeoPoint location;
        private Locale locale;
        private Intent intent;

        /**
         * Defaults: empty query, a GeoPoint from its no-argument constructor, English locale and
         * the default intent.
         */
        public Key() {
            this("", new GeoPoint(), Locale.ENGLISH, Intent.WS_DEFAULT);
        }

        public Key(String query, GeoPoint location, Locale locale, Intent intent) {
            setQuery(query);
            setLocation(location);
            setLocale(locale);
            setIntent(intent);
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public GeoPoint getLocation() {
            return location;
        }

        public void setLocation(GeoPoint location) {
            this.location = location;
        }

        public Locale getLocale() {
            return locale;
        }

        public void setLocale(Locale locale) {
            this.locale = locale;
        }

        public Intent getIntent() {
            return intent;
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        /**
         * Null parts are skipped entirely, and a null or invalid location adds nothing, so such
         * keys match requests made without a location. Example: query "Cafe", a valid point and
         * Locale.ENGLISH give "cafe+<geohash>+en+" followed by the lowercased intent. Lowercasing
         * makes "Cafe" and "CAFE" share one entry.
         */
        public String toCacheKey() {
            StringBuilder builder = new StringBuilder();
            if (null != query) {
                builder.append(query.toLowerCase(Locale.ROOT)).append('+');
            }
            if (null != location && location.isValid()) {
                String geohash = GeohashHelper.getGeohash(location.getLat(), location.getLon(), DEFAULT_GEOHASH_LEN);
                builder.append(geohash.toLowerCase(Locale.ROOT)).append('+');
            }
            if (null != locale) {
                builder.append(locale.toString().toLowerCase(Locale.ROOT)).append('+');
            }
            if (null != intent) {
                builder.append(intent.toString().toLowerCase(Locale.ROOT));
            }
            return builder.toString();
        }
    }

}
