/*
 * Gates administrative-area searches on whether the trimmed query holds a numeric term. Top and
 * global admin searches require none, and local admin searches depend on the address type.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address.policy;

import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;

public class GeocoderAdminSuggestionCommandPolicy {

    public boolean runTopAdmin(SuggestionRequest request, SuggestionContext context) {
        return !StringFuncs.hasQueryTermNumeric(request.getQuery().trim());
    }

    /**
     * A CITY type runs only for non-numeric queries and a ZIP type only for numeric ones; a null
     * type or any other type always runs.
     */
    public boolean runLocalAdmin(SuggestionRequest request, SuggestionContext context, AddressType addressType) {
        if(null != addressType && addressType == AddressType.CITY) {
            return !StringFuncs.hasQueryTermNumeric(request.getQuery().trim());
        }
        if(null != addressType && addressType == AddressType.ZIP) {
            return StringFuncs.hasQueryTermNumeric(request.getQuery().trim());
        }
        return true;
    }

    public boolean runGlobalAdmin(SuggestionRequest request, SuggestionContext context) {
        // The length test uses the untrimmed query, so surrounding spaces count toward the
        // more-than-three-characters rule: 'Rome' (4) passes and 'Bad' (3) fails.
        return !StringFuncs.hasQueryTermNumeric(request.getQuery().trim()) && request.getQuery().length() > 3;
    }

}
