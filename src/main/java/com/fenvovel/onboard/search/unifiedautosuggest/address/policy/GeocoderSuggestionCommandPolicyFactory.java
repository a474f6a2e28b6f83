/*
 * Hands out one shared instance per policy kind. Requests for the CN region get the by-pattern
 * address and admin policies, and every other region, including null, gets the default ones. The
 * four instances are created once in static fields and reused by all callers.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address.policy;

import com.fenvovel.address.common.datatype.Region;

public class GeocoderSuggestionCommandPolicyFactory {

    private static GeocoderAddressSuggestionCommandPolicy defaultAddressPolicy = new GeocoderAddressSuggestionCommandPolicy();
    private static GeocoderAddressSuggestionCommandByPatternPolicy byPatternAddressPolicy = new GeocoderAddressSuggestionCommandByPatternPolicy();

    private static GeocoderAdminSuggestionCommandPolicy defaultAdminPolicy = new GeocoderAdminSuggestionCommandPolicy();
    private static GeocoderAdminSuggestionCommandByPatternPolicy byPatternAdminPolicy = new GeocoderAdminSuggestionCommandByPatternPolicy();

    public static GeocoderAddressSuggestionCommandPolicy getAddressPolicy(Region region) {
        if (Region.CN == region) {
            return byPatternAddressPolicy;
        }

        return defaultAddressPolicy;
    }

    public static GeocoderAdminSuggestionCommandPolicy getAdminPolicy(Region region) {
        if (region == Region.CN) {
            return byPatternAdminPolicy;
        }

        return defaultAdminPolicy;
    }

}
