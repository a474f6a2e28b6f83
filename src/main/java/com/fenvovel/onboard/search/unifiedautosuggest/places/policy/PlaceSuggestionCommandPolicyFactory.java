/*
 * Returns one shared default place policy for every region, whatever territory code is passed.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places.policy;

import com.fenvovel.address.common.datatype.Region;

public class PlaceSuggestionCommandPolicyFactory
{
    private static PlaceSuggestionCommandPolicy defaultPolicy = new PlaceSuggestionCommandPolicy();

    private PlaceSuggestionCommandPolicyFactory()
    {}

    /**
     * The region argument is ignored.
     */
    public static PlaceSuggestionCommandPolicy getPolicy(Region territoryISOCode)
    {
       return defaultPolicy;
    }
}
