/*
 * Finds the street regions for a multibox request, either by the admin text the user gave or by
 * the user's position. With a non-empty admin and a first tag other than ADMIN, each country in
 * the context is tried in list order against three lookups: the specific admin, an exact city plus
 * state, and an exact city plus country. The first non-empty lookup wins. Only a city plus country
 * hit also marks the context as having an admin that contains the country. In every other case the
 * regions come from the user's coordinates alone.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.AbstractMultiboxSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * street region utils
 */
public class StreetRegionUtil
{

    public static List<StreetRegion> getStreetRegion(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
            ContextWrapper<MultiboxSuggestionContext> contextWrapper,
            ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws Exception
    {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        // StringUtils.isEmpty treats null and "" alike, so either one sends the request down the
        // location path, as does an admin tagged ADMIN.
        if (!StringUtils.isEmpty(request.getAdmin()) && (Tag.ADMIN != request.getFtag()))
        {
            return getStreetRegionByAdmin(requestWrapper, contextWrapper, responseWrapper);
        }
        else
        {
            return getStreetRegionByLocation(requestWrapper, contextWrapper, responseWrapper);
        }
    }

    private static List<StreetRegion> getStreetRegionByAdmin(
            RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
            ContextWrapper<MultiboxSuggestionContext> contextWrapper,
            ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws Exception
    {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        MultiboxSuggestionContext context = contextWrapper.getContext();
        List<StreetRegion> result = null;

        // The schema name is used only by the city plus country lookup.
        String schemaName = AbstractMultiboxSuggestionCommand.getSchemaName();
        List<ACCountry> countries = contextWrapper.getContext().getCountries();
        // An empty country list stops the request with an exception rather than returning no
        // regions.
        if(countries.size() == 0){
            throw new Exception("Country information missing! Cannot proceed!");
        }

        // The first country that gives any hit ends the search, so later countries in the list are
        // not queried.
        for (ACCountry country: countries) {
            // 1.1 search street regions for specific admin
            List<StreetRegion> regions
                    = SuggestionQueryHelper.getStreetRegionsForSpecificAdmin(request.getAdmin(), country);
            if (regions != null && regions.size() != 0) {
                return regions;
            }

            // 1.2 search for city + state
            regions = SuggestionQueryHelper.getStreetRegionsForExactCityState(request.getAdmin(), country);
            if (regions != null && regions.size() != 0) {
                return regions;
            }

            // 1.3 search for city + country
            regions = SuggestionQueryHelper.getStreetRegionsForExactCityCountry(request.getAdmin(), country, schemaName);
            if(regions != null && regions.size() != 0) {
                // This flag is set only by the third lookup; a hit in the first two leaves it
                // untouched.
                context.setAdminContainsCountry(true);
                return regions;
            }
            // If no country matches, the caller gets the last country's city plus country result,
            // which is null or empty.
            result = regions;
        }
        return result;
    }

    private static List<StreetRegion> getStreetRegionByLocation(
            RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
            ContextWrapper<MultiboxSuggestionContext> contextWrapper,
            ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws Exception
    {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        Object input = null;
        // Passes null for the admin area, so the lookup is driven by the coordinates alone.
        return SuggestionQueryHelper.getStreetRegions(null, request.getUserLat(), request.getUserLon(), 5);
    }
}
