package com.fenvovel.onboard.search.autosuggest.datatypes;

/**
 * 
 * the name tier is reserved to indicate the searching priority  
 * 
 * tier1 - suggestions on the top of the candidates list
 * tier2 - suggestions in the middle of the candidates list
 * tier3 - suggestions at the bottom of the candidates list
 *
 */
public enum Tier
{
	/**
	 * TIER1 marks the top of the candidate list.
	 */
	TIER1(1), 
	TIER2(2), 
	TIER3(3);
	

	/**
	 * Holds the tier number 1 to 3. It has no getter, so code outside this enum cannot read it.
	 */
	private int value;

	private Tier(int value)
	{
		this.value = value;
	}

}
