/*
 * Filters suggestions by country against the items of a CountryFilter. The items act as a
 * blocklist when the filter type is DISALLOW and as an allowlist for any other type. filter builds
 * the item set once and asks shouldBeFiltered about each suggestion, keeping survivors in input
 * order.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.request.filter.CountryFilter;
import com.fenvovel.onboard.commons.request.filter.FilterType;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class CountryFilterUtil {

    /**
     * With no filter, no list or no filter items, the same list instance comes back unfiltered;
     * otherwise a new list is built.
     */
    public static List<Suggestion> filter(List<Suggestion> list, CountryFilter filter) {
        if(filter == null || list == null || CollectionUtils.sizeIsEmpty(filter.getFilterItems())) {
            return list;
        }

        Set<String> acceptedCountrySet = new HashSet<>();
        acceptedCountrySet.addAll(filter.getFilterItems());

        List<Suggestion> acceptedSuggestions = new ArrayList<>();
        for(Suggestion suggestion: list) {
            if(!shouldBeFiltered(suggestion, filter.getFilterType(),
                    acceptedCountrySet)) {
                acceptedSuggestions.add(suggestion);
            }
        }

        return acceptedSuggestions;
    }

    /**
     * Returns true to drop the suggestion. An address matches if either its ISO2 or its ISO3
     * country name is in the set, and a place matches on its country string. Example: items {"US"}
     * with DISALLOW drops an address in the US; with any other type, an address in FR is dropped.
     * Addresses lacking a standard address or a country, and suggestions of any other type, are
     * kept.
     */
    private static boolean shouldBeFiltered(Suggestion suggestion, FilterType type, Set<String> acceptedCountrySet) {
        if(Suggestion.SuggestionType.ADDRESS == suggestion.getType()) {
            StdAddress stdAddress = suggestion.getAddress().getAddress();
            if(stdAddress == null) {
                return false;
            }
            ACCountry country = stdAddress.getCountry();
            if(country == null) {
                return false;
            }
            boolean b_contain = acceptedCountrySet.contains(country.getIso2Name()) || acceptedCountrySet.contains(country.getIso3Name());
            boolean b_disallow = (FilterType.DISALLOW == type);
            return (b_contain && b_disallow) || (!b_contain && !b_disallow);
        } else if(Suggestion.SuggestionType.PLACE == suggestion.getType()) {
            boolean b_contain = acceptedCountrySet.contains(suggestion.getPlace().getCountry());
            boolean b_disallow = (FilterType.DISALLOW == type);
            return (b_contain && b_disallow) || (!b_contain && !b_disallow);
        }

        return false;
    }
}
