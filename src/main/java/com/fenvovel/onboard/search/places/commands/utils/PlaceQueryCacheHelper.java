/*
 * Holds shared, lazily populated Lucene filters for importance, category and geohash matching, so
 * repeated searches reuse per-segment document sets instead of re-running the term queries. The
 * fixed filters are created once at class load. Geohash filters are built on demand and kept in a
 * small bounded map.
 */
package com.fenvovel.onboard.search.places.commands.utils;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;

/**
 * Helper class for lucene query cache
 */
public class PlaceQueryCacheHelper
{
    /**
     * The category constant is turned into the string term value that the CATEGORY_ID field is
     * matched against.
     */
    private static String AIRPORT_CATEGORY = String.valueOf(InsensitiveCategoryHelper.AIRPORT_CATEGORY);

    public final static CachingWrapperFilter PARENT_CACHE_FILTER = new CachingWrapperFilter(new QueryWrapperFilter(new TermQuery(
            new Term("IMPORTANCE", PoiImportance.ParentPOI.name()))));

    public final static CachingWrapperFilter POPULAR_CATEGORY_CACHE_FILTER = new CachingWrapperFilter(new QueryWrapperFilter(
            new TermQuery(new Term("IMPORTANCE", PoiImportance.POPULARCATEGORY.name()))));

    public final static CachingWrapperFilter NATIONAL_LANDMARK_CACHE_FILTER = new CachingWrapperFilter(new QueryWrapperFilter(
            new TermQuery(new Term("IMPORTANCE", PoiImportance.NATIONAL.name()))));

    /**
     * Calls getLandmarkQuery during static initialization; it uses only LuceneQueryHelper and the
     * importance list, so it needs no field declared later in this class.
     */
    public final static CachingWrapperFilter LANDMARK_CACHE_FILTER = new CachingWrapperFilter(new QueryWrapperFilter(getLandmarkQuery()));

    public final static CachingWrapperFilter AIRPORT_CACHE_FILTER = new CachingWrapperFilter(new QueryWrapperFilter(
            new TermQuery(new Term("CATEGORY_ID", AIRPORT_CATEGORY))));

    public final static CachingWrapperFilter CHAIN_FILTER = new CachingWrapperFilter(new QueryWrapperFilter(
            LuceneQueryHelper.createImportanceQuery(Arrays.asList(PoiImportance.TOPBRAND),
                    "IMPORTANCE")));
    
    public final static CachingWrapperFilter IMPORTANT_AIRPORT_CACHE_FILTER = new CachingWrapperFilter(new QueryWrapperFilter(
            LuceneQueryHelper.createImportanceQuery(Arrays.asList(PoiImportance.AIRPORT),
                    "IMPORTANCE")));

    /**
     * At most 10 entries are kept, and values are weak references, so a cached filter can be
     * collected even while its key remains.
     */
    private final static Map<Set<String>, WeakReference<CachingWrapperFilter>> geohashCWFMap = new ConcurrentLinkedHashMap.Builder<Set<String>, WeakReference<CachingWrapperFilter>>()
            .maximumWeightedCapacity(10)
            .build();

    public static Filter getGeohashLocationCacheFilter(Collection<String> geoHashList)
    {
        // The key is a set, so geohash lists that differ only in order or duplicates share one
        // cached filter.
        Set<String> geoSet = new HashSet<String>(geoHashList);
        WeakReference<CachingWrapperFilter> wrapperFilterN = geohashCWFMap.get(geoSet);
        CachingWrapperFilter cachingWrapperFilter = (wrapperFilterN == null) ? null : wrapperFilterN.get();
        // rebuild when not cached yet or when the weakly held filter has been collected
        if (cachingWrapperFilter == null)
        {
            // The query is built from the caller's list, not from the deduplicated set.
            Query query = LuceneQueryHelper.createPoiGeohashQuery(geoHashList);
            Filter filter = new QueryWrapperFilter(query);
            cachingWrapperFilter = new CachingWrapperFilter(filter);
            geohashCWFMap.put(geoSet, new WeakReference<CachingWrapperFilter>(cachingWrapperFilter));
        }
        return cachingWrapperFilter;
    }

    public static Query getLandmarkQuery()
    {
        return LuceneQueryHelper.createImportanceQuery(PoiImportance.LANDMARK_IMPORTANCE_LIST, "IMPORTANCE");
    }
}
