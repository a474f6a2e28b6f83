/*
 * Holds two process-wide string-to-integer-list maps shared by all users; ConcurrentLinkedHashMap
 * evicts least recently used entries once either exceeds its weighted capacity of 1000.
 */
package com.fenvovel.onboard.search.searchers;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class DocCache
{
    public static ConcurrentMap<String, List<Integer>> tngeoid2doordoc = new ConcurrentLinkedHashMap.Builder<String, List<Integer>>().maximumWeightedCapacity(1000).build();
    public static ConcurrentMap<String, List<Integer>> tngeoid2streetdoc = new ConcurrentLinkedHashMap.Builder<String, List<Integer>>().maximumWeightedCapacity(1000).build();
}
