/*
 * Drops autosuggest results whose country does not fit a country filter, and keeps the rest in
 * their original order. filter builds a lookup set from the filter items once, then asks
 * shouldBeFiltered about each suggestion. Only address and place suggestions can be dropped; every
 * other suggestion type passes through.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.entity.service.model.common.policy.FilterType;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class CountryFilterUtil
{
    private CountryFilterUtil()
    {

    }

    /**
     * Returns the given list itself, not a copy, when the filter, the list or the filter items are
     * missing; CollectionUtils.sizeIsEmpty treats a null item collection as empty. In every other
     * case a new list is returned.
     */
    public static List<Suggestion> filter(List<Suggestion> originSuggestions, CountryFilter countryFilter)
    {
        if (countryFilter == null || originSuggestions == null || CollectionUtils.sizeIsEmpty(countryFilter.getFilterItems()))
        {
            return originSuggestions;
        }

        // Copying the items into a HashSet makes each membership test constant time and merges
        // duplicate items.
        Set<String> filterItemSet = new HashSet<String>();
        filterItemSet.addAll(countryFilter.getFilterItems());
        List<Suggestion> returnSuggestions = new ArrayList<Suggestion>();
        for (Suggestion suggestion : originSuggestions)
        {
            if (!shouldBeFiltered(suggestion, countryFilter.getFilterType(), filterItemSet))
            {
                returnSuggestions.add(suggestion);
            }
        }
        return returnSuggestions;
    }

    private static boolean shouldBeFiltered(Suggestion suggestion, FilterType filterType, Set<String> countryFilterSet)
    {
        if (Suggestion.SuggestionType.ADDRESS == suggestion.getType())
        {
            StdAddress stdAddress = suggestion.getAddress().getAddress();
            // An address with no standardized address or no country cannot be judged, so it is
            // kept.
            if (stdAddress == null)
            {
                return false;
            }
            ACCountry country = stdAddress.getCountry();
            if (country == null)
            {
                return false;
            }
            // An address counts as a match if either its two-letter or its three-letter ISO name
            // is in the set. Under DISALLOW a match is dropped; under any other filter type, null
            // included, a non-match is dropped. For example, with items {"US"} and DISALLOW, a US
            // address is removed and a CA address is kept.
            boolean containItem = countryFilterSet.contains(country.getIso2Name()) || countryFilterSet.contains(country.getIso3Name());
            boolean allowMode = FilterType.DISALLOW == filterType;
            return (containItem && allowMode) || (!containItem && !allowMode);
        }
        else if (Suggestion.SuggestionType.PLACE == suggestion.getType())
        {
            // A place is matched on its country string as given, with no ISO variant, so the
            // filter item must be written in that same form.
            boolean containItem = countryFilterSet.contains(suggestion.getPlace().getCountry());
            boolean allowMode = FilterType.DISALLOW == filterType;
            return (containItem && allowMode) || (!containItem && !allowMode);
        }
        return false;
    }
}
