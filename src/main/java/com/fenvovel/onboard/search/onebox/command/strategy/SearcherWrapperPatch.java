/*
 * Supplies a retry for address geocoding when the first geocode gave no valid address and a street
 * query's county tag matches a fixed list of names.
 * hasAdminInconsistencyBetweenKnowledgeAndStreetIndex decides whether to retry.
 * searchAddressByAlternativeAdminField then moves the county into the city field of the same
 * request and geocodes again. SearcherWrapper.searchAddress calls them in that order.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class SearcherWrapperPatch {
    /**
     * Names compared case-insensitively against the trimmed county tag.
     */
    private static final String[] POSSIBLE_INCONSISTENT_COUNTY = { "\u0623\u0648\u0633\u0644\u0648", "Oslo",
            "\u041e\u0441\u043b\u043e", "\u038c\u03c3\u03bb\u03bf", "Osl\u00f3", "Oslas" };

    /**
     * False when the response already holds a valid address, when the street or county is
     * untagged, or when the county is not in the list.
     */
    public static boolean hasAdminInconsistencyBetweenKnowledgeAndStreetIndex(
            RequestWrapper<GeoCodingRequest> req, ResponseWrapper<GeoCodingResponse> resp,
            TagCandidate tagCandidate) {
        if (ExactPreferredUtils.isValidAddressResp(resp)) {
            return false;
        }

        if (tagCandidate.isStreetEmpty() || tagCandidate.isCountyEmpty()) {
            return false;
        }

        String county = StringUtils.trim(tagCandidate.getCounty(" ")).toLowerCase(Locale.ROOT);
        if (!isPossibleInconsistentCounty(county)) {
            return false;
        }
        return true;
    }

    private static boolean isPossibleInconsistentCounty(String county) {
        for (String str : POSSIBLE_INCONSISTENT_COUNTY) {
            if (str.equalsIgnoreCase(county)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mutates the passed request. Only when a county is set and the city is empty, the county
     * becomes the city, the county is cleared and the standard address is reset before geocoding.
     * A geocoding failure is printed, and the result is then built from a null response.
     */
    public static Result searchAddressByAlternativeAdminField(
            RequestWrapper<GeoCodingRequest> req, TagCandidate tagCanidate) {
        if (req == null || req.getRequest() == null || req.getRequest().getAddress() == null) {
            return null;
        }

        Address addr = req.getRequest().getAddress();
        if (StringUtils.isEmpty(addr.getCounty()) || StringUtils.isNotEmpty(addr.getCity())) {
            return null;
        }
        addr.setCity(addr.getCounty());
        addr.setCounty(null);
        req.getRequest().resetStdAddress();

        ResponseWrapper<GeoCodingResponse> resp = null;
        try {
            resp = SearcherWrapper.searchGeoCodingEngine(req,
                    SearcherWrapper.getCountry(tagCanidate, req.getRequest().getLocationContext()));
        } catch (SearchFlowException e) {
            e.printStackTrace();
        }
        return ResponseHelper.createResult(req, resp, null, null, tagCanidate);

    }


}
