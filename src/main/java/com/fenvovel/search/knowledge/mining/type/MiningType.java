/*
 * The two mining kinds, with the values() array computed once and shared.
 */
package com.fenvovel.search.knowledge.mining.type;

public enum MiningType {
	STREET_COUNT, PREFIX_COUNT;

	private static MiningType[] miningTypeArr = MiningType.values();
	
	public static MiningType[] getMiningTypeArr() {
		return miningTypeArr;
	}	
}
