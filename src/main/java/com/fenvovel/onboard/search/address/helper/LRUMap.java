/*
 * HashMap that keeps its keys in a linked list, most recently used first, and evicts the least
 * recently used entries once the list holds more than maxVol keys. get on a present key and every
 * put move that key to the front, while remove and clear keep the list and the map in step.
 */
package com.fenvovel.onboard.search.address.helper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class LRUMap<K, V> extends HashMap<K, V>
{
    public List<K> lruList = new LinkedList<>();
    public int maxVol = Integer.MAX_VALUE;

    /**
     * Lowering the limit evicts nothing until the next put.
     */
    public LRUMap<K, V> setMaxVolume(int maxVol)
    {
        this.maxVol = maxVol;
        return this;
    }

    public int getMaxVolume()
    {
        return this.maxVol;
    }

    @Override
    public V remove(Object key)
    {
        lruList.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear()
    {
        lruList.clear();
        super.clear();
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key)
    {
        V existObj = super.get(key);

        if (null != existObj)
        {
            hitKey((K) key);
        }

        return existObj;
    }

    @Override
    public V put(K key, V val)
    {
        // The key moves to the front before eviction, so with maxVol 2, putting a, b and c leaves
        // [c, b, a], and a is evicted.
        hitKey(key);

        V existObj = super.put(key, val);

        K rmvKey = removeKey();

        // When keys are evicted, the last evicted value is returned instead of the replaced one.
        while (null != rmvKey)
        {
            existObj = super.get(rmvKey);
            super.remove(rmvKey);
            rmvKey = removeKey();
        }

        return existObj;
    }

    private void hitKey(K key)
    {
        // contains and remove scan the linked list, so each hit costs time linear in the number of
        // keys.
        if (lruList.contains(key))
        {
            lruList.remove(key);
        }

        lruList.add(0, key);
    }

    private K removeKey()
    {
        K rmvKey = null;

        // Evicts from the tail, the least recently used key, one key per call; put loops until the
        // size is within the limit.
        if (lruList.size() > maxVol)
        {
            rmvKey = lruList.get(lruList.size() - 1);
            lruList.remove(rmvKey);
        }

        return rmvKey;
    }
}
