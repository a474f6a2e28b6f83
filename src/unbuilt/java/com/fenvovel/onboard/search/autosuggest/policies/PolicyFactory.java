package com.fenvovel.onboard.search.autosuggest.policies;

import com.fenvovel.address.common.datatype.Region;

/**
 * Policy facade by region.
 */
public class PolicyFactory {

	/* one shared instance per region */
	private static AbstractPolicy CNPolicy = new CNPolicy();
	/**
	 * These instances are created once and shared by all callers, so a policy must keep
	 * per-request data in the context, not in fields.
	 */
	private static AbstractPolicy NAPolicy = new NAPolicy();
	private static AbstractPolicy EUPolicy = new EUPolicy();
	private static AbstractPolicy TWPolicy = new TWPolicy();
	private static AbstractPolicy defaultPolicy = new GenericPolicy();

	/**
	 * Get policy facade based on region
	 * 
	 * @param region the region
	 * @return the policy of the region, or the generic policy for other regions
	 */
	public static AbstractPolicy getPolicy(Region region) {
		// A null or unlisted region gets the generic policy.
		if (region == Region.CN)
			return CNPolicy;
		else if (region == Region.TW)
			return TWPolicy;
		else if (region == Region.NA)
			return NAPolicy;
		else if (region == Region.EU)
			return EUPolicy;
		else
			return defaultPolicy;
	}
}
