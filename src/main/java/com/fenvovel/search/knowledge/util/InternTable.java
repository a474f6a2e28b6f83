/*
 * Maps equal values to one shared instance. It keeps a size-bounded ConcurrentLinkedHashMap from
 * each key to a weak reference of the stored instance. Once the map passes its maximum capacity it
 * evicts old entries, and the default bound is 256 entries.
 */
package com.fenvovel.search.knowledge.util;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.lang.ref.WeakReference;
import java.util.Map;

public class InternTable<T> {

	private static final int DEFAULT_MAX_CAPACITY = 256;
	private static final int INIT_CAPACITY = 16;
	private final Map<T, WeakReference<T>> table;

	public InternTable(int initCapacity, int maxCapacity) {
		table = new ConcurrentLinkedHashMap.Builder<T, WeakReference<T>>().maximumWeightedCapacity(maxCapacity)
				.initialCapacity(initCapacity).build();
	}

	public InternTable() {
		this(INIT_CAPACITY, DEFAULT_MAX_CAPACITY);
	}

	/**
	 * If an equal key is stored and its referent has not been collected, the stored instance is
	 * returned. Otherwise the input is stored and returned. Because the get and the put are
	 * separate steps, concurrent callers can each store their own instance.
	 */
	public T intern(T input) {
		WeakReference<T> s = table.get(input);
		T orig = (s == null ? null : s.get());
		if (orig == null) {
			table.put(input, new WeakReference<T>(input));
			orig = input;
		}
		return orig;
	}

	/**
	 * remove the weak references from the map
	 */
	public void clear() {
		table.clear();
	}

	/**
	 * to check the table is empty
	 * 
	 * @return whether the table is empty
	 */
	public boolean isEmpty() {
		return (null == table || table.isEmpty());
	}

}
