/*
 * Supplies per-attribute float weights for address scoring. getWeightMap returns a hand-tuned
 * table when the caller's attribute set exactly equals that table's key set, and one default table
 * for any other set. Both methods only read static maps that the static initializer fills once
 * when the class loads, so every caller shares the same tables. getAllScoredItems reports the
 * default table's keys, which include every attribute that any specific table weighs.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.AddressAttribute;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static state and static methods, so the class is used without creating an instance.
 */
public class Weight {

	// Weight tables keyed by the exact set of attributes they cover
	private static final Map<Set<AddressAttribute>, Map<AddressAttribute, Float>> fullWeightMap;
	// Fallback weights used when no table matches the attribute set
	private static final Map<AddressAttribute, Float> defaultWeightMap;

	/**
	 * Returns the default table's live key set, not a copy. It lists every attribute given a
	 * default weight, including COUNTY, SUBLOCALITY, NEIGHBORHOOD and STREET_ORDINAL, which no
	 * specific table uses.
	 */
	public static Set<AddressAttribute> getAllScoredItems() {
		return defaultWeightMap.keySet();
	}

	static {
		// Both final static fields are assigned in this initializer, so they are set once at class
		// load, before either method can run.
		defaultWeightMap = new HashMap<AddressAttribute, Float>();
		// Default weights range from 0.05 (STATE, POSTAL_CODE, ADMIN_SUF) up to 0.8 for BODY.
		defaultWeightMap.put(AddressAttribute.DOOR, 0.3f);
		defaultWeightMap.put(AddressAttribute.STREET, 0.5f);
		defaultWeightMap.put(AddressAttribute.CROSS_STREET, 0.5f);
		defaultWeightMap.put(AddressAttribute.DISTANCE, 0.4f);
		defaultWeightMap.put(AddressAttribute.STATE, 0.05f);
		defaultWeightMap.put(AddressAttribute.COUNTY, 0.2f);
		defaultWeightMap.put(AddressAttribute.CITY, 0.4f);
		defaultWeightMap.put(AddressAttribute.LOCALITY, 0.394f);
		defaultWeightMap.put(AddressAttribute.SUBLOCALITY, 0.396f);
		defaultWeightMap.put(AddressAttribute.NEIGHBORHOOD, 0.35f);
		defaultWeightMap.put(AddressAttribute.POSTAL_CODE, 0.05f);
		defaultWeightMap.put(AddressAttribute.BODY, 0.8f);
		defaultWeightMap.put(AddressAttribute.ADMIN_DIR, 0.15f);
		defaultWeightMap.put(AddressAttribute.ADMIN_SUF, 0.05f);
		defaultWeightMap.put(AddressAttribute.STREET_TYPE, 0.2f);
		defaultWeightMap.put(AddressAttribute.STREET_DIR, 0.15f);
		defaultWeightMap.put(AddressAttribute.DOOR_PRE, 0.1f);
		defaultWeightMap.put(AddressAttribute.DOOR_SUF, 0.1f);
		defaultWeightMap.put(AddressAttribute.DOOR_SUB, 0.2f);
		defaultWeightMap.put(AddressAttribute.DOOR_CONJUNCTION, 0.1f);
		defaultWeightMap.put(AddressAttribute.STREET_ORDINAL, 0.1f);

		// Each table is stored under its own keySet view, so the key and the value share one
		// backing map. HashMap finds a key through Set.hashCode, which is the sum of element
		// hashes, and Set.equals. Any Set holding the same attributes therefore finds the table,
		// whatever its implementation or iteration order.
		fullWeightMap = new HashMap<Set<AddressAttribute>, Map<AddressAttribute, Float>>();
		Map<AddressAttribute, Float> map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.BODY, 0.9f);
		map.put(AddressAttribute.DOOR_PRE, 0.06f);
		map.put(AddressAttribute.DOOR_SUF, 0.04f);
		// Equal attribute sets form one key, so a later table with the same set as an earlier one
		// would replace it in this put.
		fullWeightMap.put(map.keySet(), map);

		// A fresh HashMap is built for every table. Reusing one instance would make every stored
		// key the same live key set, and each later put would change keys already in
		// fullWeightMap.
		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.BODY, 0.7f);
		map.put(AddressAttribute.DOOR_SUB, 0.2f);
		map.put(AddressAttribute.DOOR_CONJUNCTION, 0.02f);
		map.put(AddressAttribute.DOOR_PRE, 0.04f);
		map.put(AddressAttribute.DOOR_SUF, 0.04f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		// Weights are not normalized. This table totals 1.37 (0.8 + 0.35 + 0.22), while the first
		// table totals 1.0 (0.9 + 0.06 + 0.04).
		map.put(AddressAttribute.BODY, 0.8f);
		map.put(AddressAttribute.STREET_TYPE, 0.35f);
		map.put(AddressAttribute.STREET_DIR, 0.22f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.BODY, 0.63f);
		map.put(AddressAttribute.ADMIN_DIR, 0.36f);
		map.put(AddressAttribute.ADMIN_SUF, 0.01f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		// Matching requires set equality, not a subset. {CITY, STATE} gets this table, but {CITY,
		// STATE, COUNTY} gets the defaults.
		map.put(AddressAttribute.CITY, 0.8f);
		map.put(AddressAttribute.STATE, 0.2f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.CITY, 0.8f);
		map.put(AddressAttribute.STATE, 0.18f);
		map.put(AddressAttribute.POSTAL_CODE, 0.02f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.CITY, 0.9f);
		map.put(AddressAttribute.POSTAL_CODE, 0.1f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.CITY, 0.5f);
		map.put(AddressAttribute.DISTANCE, 0.2f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		// The street tables follow one pattern: STREET stays near 0.5 while CITY, STATE and
		// POSTAL_CODE share the rest, depending on which of them are present.
		map.put(AddressAttribute.STREET, 0.5f);
		map.put(AddressAttribute.CITY, 0.5f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.STREET, 0.5f);
		map.put(AddressAttribute.CITY, 0.4f);
		map.put(AddressAttribute.STATE, 0.1f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.STREET, 0.5f);
		map.put(AddressAttribute.CITY, 0.4f);
		map.put(AddressAttribute.STATE, 0.08f);
		map.put(AddressAttribute.POSTAL_CODE, 0.02f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.STREET, 0.5f);
		map.put(AddressAttribute.CITY, 0.45f);
		map.put(AddressAttribute.POSTAL_CODE, 0.05f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.STREET, 0.55f);
		map.put(AddressAttribute.POSTAL_CODE, 0.45f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.STREET, 0.45f);
		map.put(AddressAttribute.CITY, 0.45f);
		map.put(AddressAttribute.DISTANCE, 0.2f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		// The cross-street tables give STREET and CROSS_STREET 0.3 each, with one exception
		// further down that lowers both to 0.25.
		map.put(AddressAttribute.STREET, 0.3f);
		map.put(AddressAttribute.CROSS_STREET, 0.3f);
		map.put(AddressAttribute.CITY, 0.4f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.STREET, 0.3f);
		map.put(AddressAttribute.CROSS_STREET, 0.3f);
		map.put(AddressAttribute.CITY, 0.38f);
		map.put(AddressAttribute.STATE, 0.02f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.STREET, 0.3f);
		map.put(AddressAttribute.CROSS_STREET, 0.3f);
		map.put(AddressAttribute.CITY, 0.36f);
		map.put(AddressAttribute.STATE, 0.02f);
		map.put(AddressAttribute.POSTAL_CODE, 0.02f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.STREET, 0.3f);
		map.put(AddressAttribute.CROSS_STREET, 0.3f);
		map.put(AddressAttribute.CITY, 0.38f);
		map.put(AddressAttribute.POSTAL_CODE, 0.02f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.STREET, 0.3f);
		map.put(AddressAttribute.CROSS_STREET, 0.3f);
		map.put(AddressAttribute.POSTAL_CODE, 0.4f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.STREET, 0.3f);
		map.put(AddressAttribute.CROSS_STREET, 0.3f);
		map.put(AddressAttribute.CITY, 0.3f);
		map.put(AddressAttribute.DISTANCE, 0.1f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		// In the door tables DOOR stays between 0.22 and 0.28. Totals exceed one here: 0.25 + 0.51
		// + 0.4 gives 1.16.
		map.put(AddressAttribute.DOOR, 0.25f);
		map.put(AddressAttribute.STREET, 0.51f);
		map.put(AddressAttribute.CITY, 0.4f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.DOOR, 0.25f);
		map.put(AddressAttribute.STREET, 0.51f);
		map.put(AddressAttribute.CITY, 0.36f);
		map.put(AddressAttribute.STATE, 0.06f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.DOOR, 0.25f);
		map.put(AddressAttribute.STREET, 0.47f);
		map.put(AddressAttribute.CITY, 0.38f);
		map.put(AddressAttribute.STATE, 0.05f);
		map.put(AddressAttribute.POSTAL_CODE, 0.01f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.DOOR, 0.25f);
		map.put(AddressAttribute.STREET, 0.49f);
		map.put(AddressAttribute.CITY, 0.38f);
		map.put(AddressAttribute.POSTAL_CODE, 0.04f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.DOOR, 0.28f);
		map.put(AddressAttribute.STREET, 0.56f);
		map.put(AddressAttribute.POSTAL_CODE, 0.36f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.DOOR, 0.22f);
		map.put(AddressAttribute.STREET, 0.44f);
		map.put(AddressAttribute.CITY, 0.38f);
		map.put(AddressAttribute.DISTANCE, 0.1f);
		fullWeightMap.put(map.keySet(), map);

		// Some tables total well below one. This one sums to 0.4 (0.1 + 0.15 + 0.15), and the
		// STREET plus DISTANCE table after it also sums to 0.4.
		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.DOOR, 0.1f);
		map.put(AddressAttribute.STREET, 0.15f);
		map.put(AddressAttribute.DISTANCE, 0.15f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.STREET, 0.2f);
		map.put(AddressAttribute.DISTANCE, 0.2f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.STREET, 0.25f);
		map.put(AddressAttribute.CROSS_STREET, 0.25f);
		map.put(AddressAttribute.DISTANCE, 0.4f);
		fullWeightMap.put(map.keySet(), map);

		// The locality tables repeat the door, street and city combinations above, with LOCALITY
		// fixed at 0.12. An input that also contains SUBLOCALITY or NEIGHBORHOOD matches none of
		// them and falls back to the defaults.
		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.DOOR, 0.25f);
		map.put(AddressAttribute.STREET, 0.5f);
		map.put(AddressAttribute.LOCALITY, 0.12f);
		map.put(AddressAttribute.CITY, 0.3f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.DOOR, 0.25f);
		map.put(AddressAttribute.STREET, 0.5f);
		map.put(AddressAttribute.LOCALITY, 0.12f);
		map.put(AddressAttribute.CITY, 0.24f);
		map.put(AddressAttribute.STATE, 0.06f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.DOOR, 0.24f);
		map.put(AddressAttribute.STREET, 0.48f);
		map.put(AddressAttribute.LOCALITY, 0.12f);
		map.put(AddressAttribute.CITY, 0.26f);
		map.put(AddressAttribute.STATE, 0.05f);
		map.put(AddressAttribute.POSTAL_CODE, 0.01f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.DOOR, 0.25f);
		map.put(AddressAttribute.STREET, 0.5f);
		map.put(AddressAttribute.LOCALITY, 0.12f);
		map.put(AddressAttribute.CITY, 0.26f);
		map.put(AddressAttribute.POSTAL_CODE, 0.04f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.DOOR, 0.28f);
		map.put(AddressAttribute.STREET, 0.56f);
		map.put(AddressAttribute.LOCALITY, 0.12f);
		map.put(AddressAttribute.POSTAL_CODE, 0.24f);
		fullWeightMap.put(map.keySet(), map);

		map = new HashMap<AddressAttribute, Float>();
		map.put(AddressAttribute.DOOR, 0.22f);
		map.put(AddressAttribute.STREET, 0.44f);
		map.put(AddressAttribute.LOCALITY, 0.12f);
		map.put(AddressAttribute.CITY, 0.26f);
		map.put(AddressAttribute.DISTANCE, 0.1f);
		fullWeightMap.put(map.keySet(), map);
	}

	/**
	 * Looks up the table whose attribute set equals input, and returns the default table
	 * otherwise. A null or empty input also gets the defaults, because HashMap allows a null-key
	 * lookup and no table is keyed by null or by the empty set. Example: {DOOR, STREET, CITY}
	 * returns DOOR 0.25, STREET 0.51 and CITY 0.4, while {DOOR, STREET, CITY, COUNTY} returns the
	 * defaults, where DOOR is 0.3.
	 */
	public static Map<AddressAttribute, Float> getWeightMap(Set<AddressAttribute> input) {
		Map<AddressAttribute, Float> result;
		// The result is the shared static table itself. Its key set is also its lookup key, so
		// adding or removing entries would change that key's hash and leave the table unreachable
		// by later lookups.
		result = fullWeightMap.get(input);
		if (result != null) {
			return result;
		}
		// The fallback has a weight for each attribute that getAllScoredItems reports. An input
		// drawn only from those attributes therefore finds a weight for every member, even with no
		// matching table.
		return defaultWeightMap;
	}
}
