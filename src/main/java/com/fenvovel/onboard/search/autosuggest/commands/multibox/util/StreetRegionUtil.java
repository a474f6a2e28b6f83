/*
 * Works out the street regions a multibox suggestion request should search, with the same flow as
 * the index-area variant but yielding StreetRegion values. getStreetRegion either looks regions up
 * around the user's coordinates or geocodes the admin text with a onebox search. In the second
 * case it maps each address to a region through StreetRegionConfigHelper, falling back to the
 * coordinates when nothing geocodes. The admin path also records in the shared context the country
 * found in the admin text and the admin text rebuilt without it.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox.util;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.api.OneboxSearchAPI;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.OneboxResult;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@Deprecated
public class StreetRegionUtil {

    /**
     * Caps both the onebox admin search and the number of regions fetched around the user's
     * location.
     */
    private static final int CITY_LIMIT = 5;

    /**
     * Uses the location path when the admin text is empty or getFtag() is Tag.ADMIN. Otherwise it
     * geocodes the admin text, which therefore is never empty inside getStreetRegionByAdmin.
     */
    public static List<StreetRegion> getStreetRegion(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                                     ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                                     ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
            throws Exception {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        if (StringUtils.isEmpty(request.getAdmin()) || Tag.ADMIN == request.getFtag()) {
            return getStreetRegionByLocation(requestWrapper, contextWrapper, responseWrapper);
        } else {
            return getStreetRegionByAdmin(requestWrapper, contextWrapper, responseWrapper);
        }
    }

    /**
     * Keeps the non-null addresses of the onebox results in order. A null response or result list
     * returns an empty list, which triggers the location fallback.
     */
    private static List<GeoCodedAddress> getGeoCodedAddress(OneboxResponse oneboxResponse) {
        List<GeoCodedAddress> result = new ArrayList<>();
        if (oneboxResponse == null || oneboxResponse.getOneboxResults() == null) {
            return result;
        }
        for (OneboxResult oneboxResult : oneboxResponse.getOneboxResults()) {
            GeoCodedAddress geoCodedAddress = oneboxResult.getAddress();
            if (geoCodedAddress != null) {
                result.add(geoCodedAddress);
            }
        }

        return result;
    }

    private static List<StreetRegion> getStreetRegionByAdmin(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
            ContextWrapper<MultiboxSuggestionContext> contextWrapper,
            ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
            throws Exception {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        MultiboxSuggestionContext context = contextWrapper.getContext();
        // Firstly, do a search with ADMIN only, and get the geocodedAddress.
        Set<StreetRegion> streetRegions = new LinkedHashSet<>();
        OneboxResponse oneboxResponse = OneboxSearchAPI.search(
                "ADMIN" + "=" + request.getAdmin(),
                new GeoPoint(request.getUserLat(), request.getUserLon()),
                CITY_LIMIT, MultiboxAdminType.AdminWithWhatWhere);
        List<TagCandidate> tagCandidates;
        if (oneboxResponse != null) {
            // Without a response the candidate list stays empty and the context is not modified.
            tagCandidates = oneboxResponse.getTagCandidatesInUse();
        } else {
            tagCandidates = new ArrayList<>();
        }
        List<GeoCodedAddress> geoCodedAddresses = getGeoCodedAddress(oneboxResponse);
        if (CollectionUtils.isNotEmpty(geoCodedAddresses)) {
            for (GeoCodedAddress geoCodedAddress : geoCodedAddresses) {
                // Each geocoded address is turned into a region directly, so the region set
                // follows the geocoding results.
                streetRegions.add(StreetRegionConfigHelper.getStreetRegion(geoCodedAddress));
            }
        } else {
            // No address came back for the admin text, so the regions near the user's position are
            // used.
            List<StreetRegion> currentStreetRegions = getStreetRegionByLocation(requestWrapper, contextWrapper, responseWrapper);
            if (CollectionUtils.isNotEmpty(currentStreetRegions)) {
                streetRegions.addAll(currentStreetRegions);
            }
        }

        if (tagCandidates != null) {
            for (TagCandidate tagCandidate : tagCandidates) {
                // Matching lowercases both sides with Locale.ROOT, so admin "paris FRANCE" matches
                // country "France". The first match stores the country, sets the flag and stores
                // the admin rebuilt without its country tag, then stops.
                if (StringUtils.isNotEmpty(tagCandidate.getCountry()) && request.getAdmin().toLowerCase(Locale.ROOT)
                        .contains(tagCandidate.getCountry().toLowerCase(Locale.ROOT))) {
                    context.setAdminCountry(tagCandidate.getCountry());
                    context.setAdminContainsCountry(true);
                    context.setMultiboxModifiedAdminString(deleteCountryToken(request.getAdmin(), tagCandidate));
                    break;
                }
            }
        }

        // Returns a new LinkedList in first-found order.
        return new LinkedList<>(streetRegions);
    }

    /**
     * Joins with spaces every tag-map value whose key is not COUNTRY and trims the result. For
     * example, CITY=Lyon plus COUNTRY=France yields "Lyon". The admin argument is returned
     * unchanged only when toMap throws SearchFlowException.
     */
    private static String deleteCountryToken(String admin, TagCandidate tagCandidate) {
        Map<String, String> map;
        try {
            map = tagCandidate.toMap();
        } catch (SearchFlowException e) {
            return admin;
        }
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!Tag.COUNTRY.name().equals(entry.getKey())) {
                sb.append(entry.getValue() + " ");
            }
        }
        return sb.toString().trim();
    }

    /**
     * Fetches up to CITY_LIMIT regions around the user's coordinates through
     * SuggestionQueryHelper, with null as the first argument. The context and response go unused.
     */
    private static List<StreetRegion> getStreetRegionByLocation(RequestWrapper<MultiboxSuggestionRequest> requestWrapper, ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                                                ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
            throws Exception {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        return SuggestionQueryHelper.getStreetRegions(null,request.getUserLat(), request.getUserLon(),
        CITY_LIMIT);
    }
}
