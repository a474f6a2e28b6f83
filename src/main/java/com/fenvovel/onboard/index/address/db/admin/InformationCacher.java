/*
 * Holds process-wide static caches of geohash strings used while building address indexes.
 * initializeGeoHashCache stores the street index areas and reads each index path not yet loaded
 * once, mapping each document id to its five-character geohash terms. getGeohash looks an id up
 * across the areas matching a country and optional state, and folds each result into a per-country
 * set. getAllGeohash merges that set with admin-center geohashes added separately. Smaller maps
 * keep cities per state and geohash lists per admin document id.
 */
package com.fenvovel.onboard.index.address.db.admin;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * Cache information, like geohash of country streets.
 * 
 */
public class InformationCacher
{

    private static final Logger logger = Logger.getLogger(InformationCacher.class);

    // Geohash of streets by index
    // index path -> (doc id -> geohash list)
    private static Map<String, Map<String, Collection<String>>> geohashCache = new ConcurrentHashMap<>();

    // Country geohash cache
    private static Map<ACCountry, Collection<String>> countryGeohashes = new ConcurrentHashMap<>();

    private static Map<String, List<String>> citiesInState = new ConcurrentHashMap<>();

    /**
     * Country to admin-center geohashes; each inner HashSet is created and filled only in
     * addAdminCenterGeohashes while holding this map's lock.
     */
    private static Map<ACCountry, Set<String>> adminCenterGeohashes = new ConcurrentHashMap<>();

    // Geohash list by admin document id, filled and cleared by the doc creators
    private static Map<Integer, List<String>> docGeohashCache = new ConcurrentHashMap<>();

    /**
     * Assigned only by initializeGeoHashCache; until then it is null and getGeohash passes it to
     * IndexAreaFilter as is.
     */
    private static List<IndexArea> streetAreaCaches;

    public static List<IndexArea> getStreetAreaCaches()
    {

        return streetAreaCaches;
    }

    /**
     * Replaces the stored area list, then loads only the paths not yet in geohashCache. The check
     * runs without the lock and again inside it, so concurrent callers load each path at most once
     * and paths from earlier calls are not reread.
     */
    public static void initializeGeoHashCache(List<IndexArea> streetAreaCaches)
    {
    	InformationCacher.streetAreaCaches = streetAreaCaches;
        for (IndexArea area : streetAreaCaches)
        {
            if (!geohashCache.containsKey(area.getIndexPath()))
            {
                synchronized (geohashCache)
                {
                    if (!geohashCache.containsKey(area.getIndexPath()))
                    {
                        initializeGeohashCache(area);
                    }
                }
            }
        }
    }

    /**
     * The country's entry is created even when geohashes is null or empty; repeated geohashes
     * collapse in the set.
     */
    public static void addAdminCenterGeohashes(ACCountry country, Set<String> geohashes)
    {
        synchronized (adminCenterGeohashes)
        {
            Set<String> tmp = adminCenterGeohashes.get(country);
            if (tmp == null)
            {
                tmp = new HashSet<>();
                adminCenterGeohashes.put(country, tmp);
            }
            if(CollectionUtils.isNotEmpty(geohashes)){
                tmp.addAll(geohashes);
            }  
        }
    }

    /**
     * Locks again, which the reentrant monitor allows, and rechecks. The map is stored even when
     * empty, as after a failed read, so that path is not retried later.
     */
    private static void initializeGeohashCache(IndexArea area)
    {
        synchronized (geohashCache)
        {
            if (!geohashCache.containsKey(area.getIndexPath()))
            {
                geohashCache.put(area.getIndexPath(), initializeGeohashCache(new File(area.getIndexPath())));
            }
        }
    }

    /**
     * The reader is closed in finally whether or not loading worked. An IOException is logged and
     * leaves the initial empty map as the result, as does an index with no fields.
     */
    private static Map<String, Collection<String>> initializeGeohashCache(File file)
    {
        Map<String, Collection<String>> docGeohashesCache = new HashMap<>();
        DirectoryReader reader = null;
        try
        {
            reader = IndexReader.open(FSDirectory.open(file));
            Fields fields = MultiFields.getFields(reader);
            if (fields != null)
            {
                docGeohashesCache = cacheGeohashForDoc(fields);
            }
        }
        catch (IOException e)
        {
            logger.error(e.getMessage(), e);
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException e)
            {
                logger.error(e.getMessage(), e);
            }
        }
        return docGeohashesCache;
    }

    /**
     * Cache doc id to geohash mapping
     * 
     * @param fields
     * @throws IOException
     */
    private static Map<String, Collection<String>> cacheGeohashForDoc(Fields fields) throws IOException
    {
        Map<String, Collection<String>> result = new HashMap<>();

        TermsEnum termsEnum = fields.terms(AddressSchema.STR_INDEXED_STREET_GEOHASH.getField()).iterator(null);
        BytesRef br = null;
        DocsEnum docs = null;
        while ((br = termsEnum.next()) != null)
        {
            if (termsEnum.seekExact(br))
            {
                String geohash = br.utf8ToString();
                // Terms of any other length are skipped, so a document indexed only with four- or
                // six-character geohashes gets no entry.
                if (geohash.length() == 5)
                {
                    // The previous DocsEnum is passed back for reuse, flags 0 asks for no
                    // frequencies, and the null live-docs argument means deleted documents are not
                    // filtered out.
                    docs = termsEnum.docs(null, docs, 0);
                    while (docs.nextDoc() != DocsEnum.NO_MORE_DOCS)
                    {
                        // Keys are the composite reader's document ids as strings, hence
                        // String.valueOf in getGeohash(country, int). Terms arrive in sorted
                        // order, so doc 42 with terms t1 < t2 maps "42" to [t1, t2].
                        String key = String.valueOf(docs.docID());
                        Collection<String> geohashes = result.get(key);
                        if (geohashes == null)
                        {
                            geohashes = new ArrayList<String>();
                            result.put(key, geohashes);
                        }
                        geohashes.add(geohash);
                    }
                }
            }
        }

        return result;
    }

    public static Collection<String> getGeohash(ACCountry country, int docId)
    {
        return getGeohash(country, null, String.valueOf(docId));
    }

    public static Set<String> getAllGeohash(ACCountry country)
    {
        // A new set is built on each call, so callers can change it without touching the caches,
        // and a geohash in both sources appears once.
        Set<String> result = new CopyOnWriteArraySet<>();
        if (countryGeohashes != null && countryGeohashes.get(country) != null)
        {
            result.addAll(countryGeohashes.get(country));
        }
        if (adminCenterGeohashes != null && adminCenterGeohashes.get(country) != null)
        {
            result.addAll(adminCenterGeohashes.get(country));
        }
        return result;
    }

    /**
     * Unions the geohashes cached under this id in each matching area's index. Every call also
     * adds its result to countryGeohashes, so getAllGeohash only sees country geohashes some
     * earlier lookup returned.
     */
    public static Collection<String> getGeohash(ACCountry country, String state, String id)
    {
        List<IndexArea> areas = IndexAreaFilter.filterBySubDivision(streetAreaCaches, country, state);
        Set<String> result = new HashSet<>();
        for (IndexArea area : areas)
        {
            Map<String, Collection<String>> docCache = geohashCache.get(area.getIndexPath());
            if (docCache != null && CollectionUtils.isNotEmpty(docCache.get(id)))
            {
                result.addAll(docCache.get(id));
            }
        }
        cacheCountryGeohash(country, result);
        return result;
    }

    public static void cacheCountryGeohash(ACCountry country, Collection<String> geohash)
    {
        // The skip-list set keeps a country's geohashes sorted and without duplicates, and
        // computeIfAbsent creates it once for concurrent callers.
        Collection<String> countryHashes = countryGeohashes.computeIfAbsent(country, k -> new ConcurrentSkipListSet<>());
        countryHashes.addAll(geohash);

    }

    public static List<String> getCitiesInState(String state)
    {
        // Returns null, not an empty list, for a state with no cities added.
        return citiesInState.get(state);
    }

    public static void addCitiesInState(String state, String city)
    {
        List<String> cities = citiesInState.computeIfAbsent(state, k -> new CopyOnWriteArrayList<String>());
        cities.add(city);
    }

    public static void clearGeohash()
    {
        docGeohashCache.clear();
    }

    public static List<String> getGeohash(int id)
    {
        return docGeohashCache.get(id);
    }

    public static void putGeohash(int id, List<String> values)
    {
        docGeohashCache.put(id, values);
    }

    public static boolean isGeohashEmpty()
    {
        return docGeohashCache.isEmpty();
    }

    public static void clearCitiesInState()
    {
        citiesInState.clear();
    }
}
