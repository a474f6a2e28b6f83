package com.fenvovel.onboard.search.address.config;

import com.fenvovel.onboard.commons.config.SearchConfig;

/**
 * Config for the geo-coding setting, read from the search configuration.
 * 
 */
public class GeocodingConfig {

  /*
   * Street Searcher cache size
   */
  private static final String STREET_SEARCHER_CACHE_SIZE = "geocoding.street.searcher.size";

  /*
   * The geohash cache size for per thread cached GeoHash query
   */
  private static final String STREET_GEOHASH_QUERY_CACHE_SIZE = "geocoding.street.searcher.geohash.query.cache.size";

  /*
   * Maximum Doc fetch size regardless of the maxResult
   */
  private static final String STREET_MAX_FETCH_DOC_SIZE = "geocoding.street.max.fetch.doc.size";

  /*
   * the nearby radius around the caller specified nearby point, in KM
   */
  private static final String NEARBY_RADIUS = "geocoding.nearby.radius";

  /*
   * the maximum cache size for each thread for Door index searcher
   */
  private static final String DOOR_SEARCHER_CACHE_SIZE = "geocoding.door.searcher.cache.size";
  /*
   * the maximum cache size for each thread for Street index searcher
   */
  private static final String STREET_INDEX_SEARCHER_CACHE_SIZE = "geocoding.street.index.searcher.cache.size";

  /**
   * the size of street searcher
   */
  public static int getStreetSearcherCacheSize()
  {
    // Each getter reads the configuration on every call, so a changed value applies to the next
    // call.
    return SearchConfig.getConf().getInt(STREET_SEARCHER_CACHE_SIZE);
  }

  /*
   * The geohash cache size for per thread cached GeoHash query
   */
  public static int getStreetGeohashQueryCacheSize()
  {
    return SearchConfig.getConf().getInt(STREET_GEOHASH_QUERY_CACHE_SIZE);
  }

  /*
   * Maximum Doc fetch size regardless of the maxResult
   */
  public static int getStreetMaxFetchDocSize()
  {
    // Caps the documents fetched even when the caller asks for more results.
    return SearchConfig.getConf().getInt(STREET_MAX_FETCH_DOC_SIZE);
  }

  /*
   * the nearby radius around the caller specified nearby point, in KM
   */
  public static double getNearbyRadiusInKM()
  {
    // The value is in kilometres. Convert it before comparing it with any distance in other units.
    return SearchConfig.getConf().getDouble(NEARBY_RADIUS);
  }

  /*
   * the maximum cache size for each thread for Door index searcher
   */
  public static int getDoorSearcherMaxCacheSize()
  {
    // The door and street index searchers each have their own per-thread cache size key.
    return SearchConfig.getConf().getInt(DOOR_SEARCHER_CACHE_SIZE);
  }

  /*
   * the maximum cache size for each thread for Street index searcher
   */
  public static int getStreetSearcherMaxCacheSize()
  {
    // This reads a different key from getStreetSearcherCacheSize. Keep the two apart when changing
    // either one.
    return SearchConfig.getConf().getInt(STREET_INDEX_SEARCHER_CACHE_SIZE);
  }
}
