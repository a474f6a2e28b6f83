/*
 * Works out which street index areas a multibox suggestion request should search. getIndexAreas
 * picks one of two paths. The first uses the user's coordinates alone. The second geocodes the
 * request's admin text with a onebox search and maps each address's country and state to index
 * areas, falling back to the coordinates when nothing geocodes. The admin path also writes to the
 * shared suggestion context: the country found in the admin text, a flag that one was found, and
 * the admin text rebuilt without it.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox.util;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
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
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class MultiboxIndexAreaUtil {

    /**
     * Result cap passed to the onebox admin search.
     */
    private static final int CITY_LIMIT = 5;

    /**
     * Takes the location path when the admin text is empty or getFtag() is Tag.ADMIN. Only
     * otherwise does it geocode the admin text, so the admin path can read request.getAdmin()
     * without a null or empty check.
     */
    public static List<IndexArea> getIndexAreas(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                               ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                               ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
            throws Exception {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        if (StringUtils.isEmpty(request.getAdmin()) || Tag.ADMIN == request.getFtag()) {
            return getIndexAreaByLocation(requestWrapper, contextWrapper, responseWrapper);
        } else {
            return getIndexAreaByAdmin(requestWrapper, contextWrapper, responseWrapper);
        }
    }

    /**
     * Collects the non-null addresses of the onebox results in result order. A null response or
     * null result list gives an empty list, which the caller treats as nothing geocoded.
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

    private static List<IndexArea> getIndexAreaByAdmin(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
            ContextWrapper<MultiboxSuggestionContext> contextWrapper,
            ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
            throws Exception {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        MultiboxSuggestionContext context = contextWrapper.getContext();
        // Firstly, do a search with ADMIN only, and get the geocodedAddress.
        Set<IndexArea> indexAreas = new LinkedHashSet<>();
        OneboxResponse oneboxResponse = OneboxSearchAPI.search(
                "ADMIN" + "=" + request.getAdmin(),
                new GeoPoint(request.getUserLat(), request.getUserLon()),
                CITY_LIMIT, MultiboxAdminType.AdminWithWhatWhere);
        List<TagCandidate> tagCandidates;
        // A null response leaves an empty candidate list, so the country detection below finds
        // nothing and the context is left untouched.
        if (oneboxResponse != null) {
            tagCandidates = oneboxResponse.getTagCandidatesInUse();
        } else {
            tagCandidates = new ArrayList<>();
        }
        List<GeoCodedAddress> geoCodedAddresses = getGeoCodedAddress(oneboxResponse);
        if (CollectionUtils.isNotEmpty(geoCodedAddresses)) {
            for (GeoCodedAddress geoCodedAddress : geoCodedAddresses) {
                // An address without a state is looked up with an empty state string. getAddress()
                // itself is dereferenced without a check.
                String state = "";
                if (null != geoCodedAddress.getAddress().getState()) {
                    state = geoCodedAddress.getAddress().getState().getOriginalName();
                }
                List<IndexArea> currentIndexAreas = IndexAreaUtil.getInstance()
                        .getStreetIndexAreas(geoCodedAddress.getAddress().getCountry(), state);
                if (CollectionUtils.isNotEmpty(currentIndexAreas)) {
                    indexAreas.addAll(currentIndexAreas);
                }
            }
        } else {
            // Nothing geocoded from the admin text, so the areas around the user's coordinates are
            // used instead.
            List<IndexArea> currentIndexAreas = getIndexAreaByLocation(requestWrapper, contextWrapper, responseWrapper);
            if (CollectionUtils.isNotEmpty(currentIndexAreas)) {
                indexAreas.addAll(currentIndexAreas);
            }
        }

        // The first candidate whose non-empty country occurs as a substring of the admin text
        // wins, and the match is case-sensitive. For example, admin "Paris France" with country
        // "France" sets adminCountry to "France", sets the contains-country flag and stores the
        // rebuilt admin string.
        if (tagCandidates != null) {
            for (TagCandidate tagCandidate : tagCandidates) {
                if (StringUtils.isNotEmpty(tagCandidate.getCountry()) && request.getAdmin().contains(tagCandidate.getCountry())) {
                    context.setAdminCountry(tagCandidate.getCountry());
                    context.setAdminContainsCountry(true);
                    context.setMultiboxModifiedAdminString(deleteCountryToken(request.getAdmin(), tagCandidate));
                    break;
                }
            }
        }

        // Returns a fresh LinkedList holding the areas in first-found order.
        return new LinkedList<>(indexAreas);
    }

    /**
     * Rebuilds the admin text from the candidate's tag map, joining every value whose key is not
     * COUNTRY with single spaces and trimming the trailing space. For example, entries CITY=Paris
     * and COUNTRY=France give "Paris", in the map's iteration order. The admin argument is
     * returned unchanged only when toMap throws SearchFlowException.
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
     * Ignores the context and response and asks SuggestionQueryHelper for the index areas around
     * the user's latitude and longitude, passing null as the first argument.
     */
    private static List<IndexArea> getIndexAreaByLocation(RequestWrapper<MultiboxSuggestionRequest> requestWrapper, ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                                         ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
            throws Exception {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        return SuggestionQueryHelper.getStreetIndexAreas(null,request.getUserLat(), request.getUserLon());
    }
}
