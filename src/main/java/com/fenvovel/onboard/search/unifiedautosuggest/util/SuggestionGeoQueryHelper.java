/*
 * Caches the built place and geocoding geo queries by the 8-character geohash of the user's
 * position, so requests from the same cell reuse one query object. Each getter computes the key
 * and returns the cached entry if there is one; otherwise it builds the query, stores it and
 * returns it.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.util;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.onboard.search.autosuggest.datatypes.GeoCodingSuggestionGeoQuery;
import com.fenvovel.onboard.search.autosuggest.datatypes.PlaceSuggestionGeoQuery;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;

import java.util.Map;

public class SuggestionGeoQueryHelper {
    private static final int GEO_LEN = 8;
    /**
     * Each cache holds at most 10 entries, and the concurrent map evicts the least recently used
     * key beyond that. Every request in a cell shares the cached query, so callers must not change
     * it. The query reflects the coordinates of the request that built it.
     */
    private static Map<String, GeoCodingSuggestionGeoQuery> geoCodingSuggestionGeoQueryCache = new ConcurrentLinkedHashMap.Builder<String, GeoCodingSuggestionGeoQuery>()
        .maximumWeightedCapacity(10).build();
    private static Map<String, PlaceSuggestionGeoQuery> placeSuggestionGeoQueryCache = new ConcurrentLinkedHashMap.Builder<String, PlaceSuggestionGeoQuery>()
        .maximumWeightedCapacity(10).build();
    public static String createGeoKey(SuggestionRequest suggestionRequest, SuggestionContext context) {
        return CommonGeoHashUtils.getGeoHash(suggestionRequest.getUserLat(), suggestionRequest.getUserLon(), GEO_LEN);
    }

    public static PlaceSuggestionGeoQuery getPlaceSuggestionGeoQuery(SuggestionRequest suggestionRequest, SuggestionContext context) {
        String key = createGeoKey(suggestionRequest, context);
        PlaceSuggestionGeoQuery cachedQuery = placeSuggestionGeoQueryCache.get(key);
        if (cachedQuery != null) {
            return cachedQuery;
        }

        // Lookup and insert are separate steps. Concurrent misses on one key each build a query,
        // and the later put replaces the earlier one.
        PlaceSuggestionGeoQuery geoQuery = PlaceSuggestionGeoQueryHelper.createPlaceSuggestionGeoQuery(suggestionRequest, context);
        placeSuggestionGeoQueryCache.put(key, geoQuery);
        return geoQuery;
    }

    public static GeoCodingSuggestionGeoQuery getGeocodingSuggestionGeoQuery(SuggestionRequest suggestionRequest, SuggestionContext context) {
        String key = createGeoKey(suggestionRequest, context);
        GeoCodingSuggestionGeoQuery cachedQuery = geoCodingSuggestionGeoQueryCache.get(key);
        if (cachedQuery != null) {
            return cachedQuery;
        }

        GeoCodingSuggestionGeoQuery geoQuery = GeoCodingSuggestionGeoQueryHelper.createGeoCodingSuggestionGeoQuery(suggestionRequest, context);
        geoCodingSuggestionGeoQueryCache.put(key, geoQuery);
        return geoQuery;
    }

}
