/*
 * Names five tiers, 0 to 4, each storing its index.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

public enum Tier
{
	TIER0(0), TIER1(1), TIER2(2), TIER3(3), TIER4(4);

	private int tierIndex;

	Tier(int tierIndex)
	{
		this.tierIndex = tierIndex;
	}

	public int getTierIndex()
	{
		return tierIndex;
	}

	/**
	 * Any index outside 0 to 4, such as -1 or 7, maps to TIER4 instead of failing.
	 */
	public static Tier getTierByIndex(int idx)
	{
		switch (idx) {
		case 0:
			return TIER0;
		case 1:
			return TIER1;
		case 2:
			return TIER2;
		case 3:
			return TIER3;
		case 4:
			return TIER4;
		default:
			return TIER4;
		}
	}
}
