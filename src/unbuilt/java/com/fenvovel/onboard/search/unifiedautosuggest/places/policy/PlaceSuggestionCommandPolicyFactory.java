/*
 * Returns the same shared default policy for every region; the region argument is never used.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places.policy;

import com.fenvovel.address.common.datatype.Region;

public class PlaceSuggestionCommandPolicyFactory {

    private static PlaceSuggestionCommandPolicy defaultPolicy = new PlaceSuggestionCommandPolicy();

    public static PlaceSuggestionCommandPolicy getPolicy(Region region) {
        return defaultPolicy;
    }

}
