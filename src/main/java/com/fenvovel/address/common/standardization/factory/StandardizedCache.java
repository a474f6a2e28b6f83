/*
 * Holds four bounded, thread-safe string-keyed caches: streets, doors, body strings and fuzzy
 * door-number match lists. Each getter returns null on a miss, and each cache method overwrites
 * any entry with the same key. The four maps are independent, so one key can hold a different
 * value in each.
 */
package com.fenvovel.address.common.standardization.factory;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

/**
 * The Cache Hold the cached objects
 * 
 */
public class StandardizedCache {

    /**
     * ConcurrentLinkedHashMap with its default weigher counts each entry as one, so these caps are
     * entry counts: 512 streets, 256 doors, 1024 bodies and 256 fuzzy lists. Past the cap, the
     * least recently used entries are evicted, so a put does not guarantee a later hit.
     */
    private ConcurrentMap<String, Street> streetCache = new ConcurrentLinkedHashMap.Builder<String, Street>()
            .maximumWeightedCapacity(512).build();

    private ConcurrentMap<String, Door> doorNumberCache = new ConcurrentLinkedHashMap.Builder<String, Door>()
            .maximumWeightedCapacity(256).build();
    private ConcurrentMap<String, String> bodyCache = new ConcurrentLinkedHashMap.Builder<String, String>()
            .maximumWeightedCapacity(1024).build();
    private ConcurrentMap<String, List<MatchedDoorNumber>> fuzzyDoorNumCache = new ConcurrentLinkedHashMap.Builder<String, List<MatchedDoorNumber>>()
            .maximumWeightedCapacity(256).build();

    public Street getStreet(String key) {
        return streetCache.get(key);
    }

    public void cacheStreet(String key, Street street) {
        streetCache.put(key, street);
    }

    public Door getDoorNumber(String key) {
        return doorNumberCache.get(key);
    }

    public void cacheDoorNumber(String key, Door door) {
        doorNumberCache.put(key, door);
    }

    public String getBody(String key) {
        return bodyCache.get(key);
    }

    public void cacheBody(String key, String body) {
        bodyCache.put(key, body);
    }

    public List<MatchedDoorNumber> getFuzzyDoorNumber(String key) {
        return fuzzyDoorNumCache.get(key);
    }

    public void cacheFuzzyDoorNumber(String key, List<MatchedDoorNumber> matchedDoorNumbers) {
        fuzzyDoorNumCache.put(key, matchedDoorNumbers);
    }
}
