/*
 * Hands out shared policy instances by region. The region argument is not read, so every region
 * receives the same default address policy and the same default admin policy.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address.policy;

import com.fenvovel.address.common.datatype.Region;

public class GeocoderSuggestionCommandPolicyFactory {

    /**
     * Created once at class load and shared by every caller, so the policy classes must hold no
     * per-request state.
     */
    private static GeocoderAddressSuggestionCommandPolicy defaultAddressPolicy = new GeocoderAddressSuggestionCommandPolicy();
    private static GeocoderAdminSuggestionCommandPolicy defaultAdminPolicy = new GeocoderAdminSuggestionCommandPolicy();

    public static GeocoderAddressSuggestionCommandPolicy getAddressPolicy(Region region) {

        return defaultAddressPolicy;
    }

    public static GeocoderAdminSuggestionCommandPolicy getAdminPolicy(Region region) {

        return defaultAdminPolicy;
    }

}
