/*
 * Maps a Region to one of the policy objects created once in static fields. Every call for the
 * same region returns the same shared instance. A region without its own branch gets the
 * GenericPolicy instance.
 */
package com.fenvovel.onboard.search.autosuggest.policies;

import com.fenvovel.address.common.datatype.Region;

public class PolicyFactory {
	
	private static AbstractPolicy CNPolicy = new CNPolicy();

    private static AbstractPolicy NAPolicy = new NAPolicy();

    private static AbstractPolicy EUPolicy = new EUPolicy();

    private static AbstractPolicy TWPolicy = new TWPolicy();

    private static AbstractPolicy KRPolicy = new KRPolicy();

    private static AbstractPolicy defaultPolicy = new GenericPolicy();

    public static AbstractPolicy getPolicy(Region region) {
        
        // Regions are compared by identity, so a null region falls through to the default without
        // error.
        if (region == Region.CN) {
            return CNPolicy;
        } else if(region == Region.TW) {
            return TWPolicy;
        }else if(region == Region.NA) {
            return NAPolicy;
        }else if(region == Region.EU) {
            return EUPolicy;
        }else if(region == Region.KR) {
            return KRPolicy;
        }
        else
        {
            return defaultPolicy;
        }
    }
}
