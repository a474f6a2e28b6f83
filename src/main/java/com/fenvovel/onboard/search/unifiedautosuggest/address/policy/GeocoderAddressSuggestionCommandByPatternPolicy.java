/*
 * Loosens the local street rule of the base address policy for the by-pattern variant. A local
 * street search runs from two characters onboard instead of three, while the cloud minimum of one
 * and the cap of ten geocoder results stay as in the base class.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address.policy;

import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.search.commons.types.SearchMode;

public class GeocoderAddressSuggestionCommandByPatternPolicy extends GeocoderAddressSuggestionCommandPolicy {
    private static final int LOCAL_STREET_PREFIX_MIN_LEN_ONBOARD = 2;
    private static final int LOCAL_STREET_PREFIX_MIN_LEN_CLOUD = 1;
    private static final int GEOCODER_ENOUGH_COUNT = 10;

    @Override
    public boolean runLocalStreet(SuggestionRequest request, SuggestionContext context) {
        String query = request.getQuery();

        if (SuggestionCommandPolicyHelper.getResultCount(context, Component.GEOCODER) >= GEOCODER_ENOUGH_COUNT) {
            return false;
        }

        // Example: an onboard query "ab" (length 2) runs local street here, but the base policy
        // would refuse it.
        if (SearchRuntime.getSearchMode() == SearchMode.Onboard) {
            return query.length() >= LOCAL_STREET_PREFIX_MIN_LEN_ONBOARD;
        } else {
            return query.length() >= LOCAL_STREET_PREFIX_MIN_LEN_CLOUD;
        }
    }
}
