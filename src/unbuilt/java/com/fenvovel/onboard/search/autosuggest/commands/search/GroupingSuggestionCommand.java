/*
 * Rewrites the context's combined suggestion list by adding group entries. A single pass buckets
 * PLACE suggestions by name+street+city and by name+city, with no id repeated within a bucket. In
 * region CN the same pass also collects the child ids of suggested places and buckets door-less
 * street ADDRESS suggestions by city+street and then by locality. Outside CN, every bucket holding
 * more than one place adds a GROUPED_POI entry. In CN, child places are dropped, and each
 * city+street found in two or more localities has its street suggestions replaced by one
 * GROUPED_STREET entry. The finished list replaces the context's suggestions.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.autosuggest.StringUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapIterator;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * @description Grouping place suggestion results, region CN is special for this command:
 * 1. outside region CN, if query contains number, don't group
 * 2. in region CN, child places of suggested places are removed from the suggestions,
 * and streets are grouped by city+street instead of places
 */
public class GroupingSuggestionCommand extends AbstractSuggestionSearchCommand {
    /**
     * Separator used when getGroupLabel joins the place name with its formatted address.
     */
    private static final char COMMA_CHAR = ',';

    @Override
    public TaskType getTaskType() {
        return TaskType.GROUPED_POI;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext>
            contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionContext context = contextWrapper.getContext();

        // All additions and removals happen on this list, and it reaches the context only at the
        // end. The Suggestion objects inside it are still the ones the context holds.
        List<Suggestion> outputSuggestions = new ArrayList<>();
        if (context.getSuggestions() != null && !context.getSuggestions().isEmpty()) {
            outputSuggestions.addAll(context.getSuggestions());
        }

        // The two suggestion maps keep each bucket's members in first-seen order. The matching id
        // sets stop the same id from entering one bucket twice.
        Map<String, List<Suggestion>> placeSuggestionsNameStreetCity = new HashMap<>();
        Map<String, List<Suggestion>> placeSuggestionsNameCity = new HashMap<>();
        Map<String, Set<String>> placeSuggestionIdsNameStreetCity = new HashMap<>();
        Map<String, Set<String>> placeSuggestionIdsNameCity = new HashMap<>();
        // Holds ids of places that are children of another suggested place; it is filled only in
        // CN.
        Set<String> removePlaceIds = new HashSet<>();

        /*
         * City+Street--> Locality--->List<Suggestion>>
         */
        MultiKeyMap<String, Map<String, List<Suggestion>>> localitySuggestionCityStreet = new MultiKeyMap<>();

        // Outside CN, a query with any digit, such as "cafe 24", returns before setSuggestions, so
        // the context keeps its original list untouched.
        if (!Region.is(Region.CN) && requestWrapper.getRequest().getQuery().matches(".*\\d.*")) {
            return;
        }

        for (Suggestion suggestion : outputSuggestions) {

            if (suggestion.getType() == Suggestion.SuggestionType.PLACE) {
                // For example, name "Cafe", street "Main St" and city "Paris" give the key
                // "Cafe-Main St-Paris"; a null part becomes the text "null" in the key.
                String keyNameStreetCity = generateKey(suggestion.getPlace().getName(), suggestion.getPlace()
                        .getStreet(), suggestion.getPlace().getCity());
                List<Suggestion> nameStreetCitySuggestions = placeSuggestionsNameStreetCity.get(keyNameStreetCity);
                if (nameStreetCitySuggestions == null) {
                    nameStreetCitySuggestions = new ArrayList<>();
                    placeSuggestionsNameStreetCity.put(keyNameStreetCity, nameStreetCitySuggestions);
                }
                Set<String> nameStreetCityIds = placeSuggestionIdsNameStreetCity.get(keyNameStreetCity);
                if (nameStreetCityIds == null) {
                    nameStreetCityIds = new HashSet<>();
                    placeSuggestionIdsNameStreetCity.put(keyNameStreetCity, nameStreetCityIds);
                }

                // A repeated id, for example the same place returned by two sources, is counted
                // only once, so it cannot make a one-place bucket look like a group.
                if (!nameStreetCityIds.contains(suggestion.getId())) {
                    nameStreetCitySuggestions.add(suggestion);
                    nameStreetCityIds.add(suggestion.getId());
                }

                // Passing an empty street gives "Cafe--Paris", so same-name places on different
                // streets of one city share a bucket.
                String keyNameCity = generateKey(suggestion.getPlace().getName(), "", suggestion.getPlace().getCity());
                List<Suggestion> namecitySuggestions = placeSuggestionsNameCity.get(keyNameCity);
                if (namecitySuggestions == null) {
                    namecitySuggestions = new ArrayList<>();
                    placeSuggestionsNameCity.put(keyNameCity, namecitySuggestions);
                }
                Set<String> nameCityIds = placeSuggestionIdsNameCity.get(keyNameCity);
                if (nameCityIds == null) {
                    nameCityIds = new HashSet<>();
                    placeSuggestionIdsNameCity.put(keyNameCity, nameCityIds);
                }

                if (!nameCityIds.contains(suggestion.getId())) {
                    namecitySuggestions.add(suggestion);
                    nameCityIds.add(suggestion.getId());
                }

                // Child ids are only gathered here and removed after the loop, so a child is
                // dropped even if it comes before its parent in the list.
                if (Region.is(Region.CN)) {
                    String[] childrensIds = suggestion.getPlace().getChildrenIds();
                    if (childrensIds != null) {
                        for (String childrenId : childrensIds) {
                            removePlaceIds.add(childrenId);
                        }
                    }
                }

            } else if (suggestion.getType() == Suggestion.SuggestionType.ADDRESS && Region.is(Region.CN) &&
                    suggestion.getAddress() != null && suggestion.getAddress().getAddressType() != null &&
                    suggestion.getAddress().getAddressType() == AddressType.STREET &&
                    suggestion.getAddress().getAddress() != null && suggestion.getAddress().getAddress().getCity() !=
                    null
                    && suggestion.getAddress().getAddress().getStreet() != null &&
                    suggestion.getAddress().getAddress().getLocality() != null &&
                    suggestion.getAddress().getAddress().getDoor() == null){

                // This branch is reached only in CN, for STREET-type addresses that have a city,
                // street and locality but no door number.
                Map<String, List<Suggestion>> addressSuggestionsLocalityMap = null;
                List<Suggestion> addressSuggestions = null;

                // The city, street and locality toString values are the keys, so two addresses
                // group together only when these strings are equal.
                String city = suggestion.getAddress().getAddress().getCity().toString();
                String street = suggestion.getAddress().getAddress().getStreet().toString();
                String locality = suggestion.getAddress().getAddress().getLocality().toString();

                // The outer key is the city+street pair and the inner key is the locality. Each
                // locality list is created on first sight and reused after that.
                if (localitySuggestionCityStreet.containsKey(city, street)) {
                    Map<String, List<Suggestion>> tempAddressSuggestionsLocalityMap = localitySuggestionCityStreet.get(city, street);
                    if (tempAddressSuggestionsLocalityMap.containsKey(locality)) {
                        addressSuggestions = tempAddressSuggestionsLocalityMap.get(locality);
                    } else {
                        addressSuggestions = new ArrayList<>();
                        tempAddressSuggestionsLocalityMap.put(locality, addressSuggestions);
                    }
                } else {
                    addressSuggestionsLocalityMap = new HashMap<>();
                    addressSuggestions = new ArrayList<>();
                    addressSuggestionsLocalityMap.put(locality, addressSuggestions);
                    localitySuggestionCityStreet.put(city, street, addressSuggestionsLocalityMap);
                }

                addressSuggestions.add(suggestion);
            }
        }

        // Only PLACE suggestions whose own id was listed as a child are removed.
        // ListIterator.remove keeps the iteration valid while entries are deleted.
        if (Region.is(Region.CN) && !removePlaceIds.isEmpty()) {
            ListIterator<Suggestion> combinedSuggestionsIterator = outputSuggestions.listIterator();
            while (combinedSuggestionsIterator.hasNext()) {
                Suggestion suggestion = combinedSuggestionsIterator.next();
                if (suggestion.getType() == Suggestion.SuggestionType.PLACE &&
                        removePlaceIds.contains(suggestion.getPlace().getId())) {
                    combinedSuggestionsIterator.remove();
                }
            }
        }

        // MapIterator.remove drops single-locality groups during the walk. For example, "Main St"
        // in Beijing seen in localities A and B stays, but seen only in A it is removed and its
        // suggestion is left as is.
        if (Region.is(Region.CN) && localitySuggestionCityStreet.size() > 0) {
            MapIterator<MultiKey<? extends String>, Map<String, List<Suggestion>>> itrCityStreet = localitySuggestionCityStreet.mapIterator();
            while(itrCityStreet.hasNext()) {
                MultiKey<? extends String> mkTemp = itrCityStreet.next();
                Map<String, List<Suggestion>> addressLocalities = itrCityStreet.getValue();

                // don't do grouping for street+city if there's only 1 result for street+locality+city
                if (addressLocalities.size() <= 1) {
                    itrCityStreet.remove();
                }
            }
        }

        // Only city+street groups with two or more localities reach this block.
        if (Region.is(Region.CN) && localitySuggestionCityStreet.size() > 0) {
            ListIterator<Suggestion> outputSuggestionsIterator = outputSuggestions.listIterator();
            // remove original locality-specific streets from output suggestions
            while (outputSuggestionsIterator.hasNext()) {
                Suggestion suggestion = outputSuggestionsIterator.next();

                // This filter is looser than the bucketing one: it does not require a locality. So
                // every door-less street suggestion for a grouped city+street is removed,
                // including those without a locality.
                if (suggestion.getType() != Suggestion.SuggestionType.ADDRESS ||
                        suggestion.getAddress() == null || suggestion.getAddress().getAddressType() == null ||
                        suggestion.getAddress().getAddressType() != AddressType.STREET ||
                        suggestion.getAddress().getAddress() == null || suggestion.getAddress().getAddress().getCity() == null
                        || suggestion.getAddress().getAddress().getStreet() == null || suggestion.getAddress().
                        getAddress().getDoor() != null ) {
                    continue;
                }

                String city = suggestion.getAddress().getAddress().getCity().toString();
                String street = suggestion.getAddress().getAddress().getStreet().toString();
                if (localitySuggestionCityStreet.containsKey(city, street)) {
                    outputSuggestionsIterator.remove();
                }
            }

            MapIterator<MultiKey<? extends String>, Map<String, List<Suggestion>>> itrCityStreet = localitySuggestionCityStreet.mapIterator();
            while(itrCityStreet.hasNext()) {
                MultiKey<? extends String> mkTemp = itrCityStreet.next();
                Map<String, List<Suggestion>> addressLocalities = itrCityStreet.getValue();

                // take representative address suggestion from first locality; when we create address
                // suggestion for city+street group, we exclude locality;
                if (addressLocalities.size() > 0) {
                    // The inner map is a HashMap, so the "first" locality is whichever its
                    // iteration yields first, not the first one inserted.
                    List<Suggestion> alternateList = addressLocalities.entrySet().iterator().next().getValue();
                    Suggestion alternate = alternateList.get(0);
                    if (alternate.getAddress() == null || alternate.getAddress().getAddress() == null) {
                        continue;
                    }

                    // Locality is cleared on the shared representative object before the tag query
                    // and label are built, so neither of them carries a locality. That suggestion
                    // has already been removed from the output.
                    alternate.getAddress().getAddress().setLocality(null);

                    // The group entry carries only a task type, a tag query and a label, and it is
                    // appended after the existing suggestions.
                    Suggestion newSuggest = new Suggestion();
                    newSuggest.setTaskType(TaskType.GROUPED_STREET);
                    newSuggest.setTagQuery(genertaeTagQuery(alternate.getAddress().getAddress()));
                    newSuggest.setLabel(SuggestionQueryHelper.getLabel(requestWrapper.getRequest(), alternate));
                    outputSuggestions.add(newSuggest);
                }
            }
        }

        // Name-based grouping runs only outside CN. The original place suggestions stay in the
        // list beside each group entry.
        if (!Region.is(Region.CN)) {
            for (Map.Entry<String, List<Suggestion>> newkey : placeSuggestionsNameStreetCity.entrySet()) {
                // For example, two Paris "Cafe" places on Main St with different ids form one
                // group; its label and tag query are taken from the first of them.
                if (newkey.getValue().size() > 1) {
                    Suggestion suggestion = newkey.getValue().get(0);
                    Suggestion newSuggest = new Suggestion();
                    newSuggest.setTaskType(TaskType.GROUPED_POI);
                    newSuggest.setTagQuery(genertaeTagQuery(suggestion.getPlace(), true));
                    // The label keeps the street but leaves out the door, because the group spans
                    // several doors on one street.
                    newSuggest.setLabel(getGroupLabel(requestWrapper.getRequest().getLocale(), suggestion,
                            DisplayFilter.builder().excludeDoor(), requestWrapper.getRequest().getLanguageContext()));
                    outputSuggestions.add(newSuggest);
                }
            }

            // Two same-name places on one street fill both maps, so they produce a
            // name+street+city group and a name+city group.
            for (Map.Entry<String, List<Suggestion>> newkey : placeSuggestionsNameCity.entrySet()) {
                if (newkey.getValue().size() > 1) {
                    Suggestion suggestion = newkey.getValue().get(0);
                    Suggestion newSuggest = new Suggestion();
                    newSuggest.setTaskType(TaskType.GROUPED_POI);
                    newSuggest.setTagQuery(genertaeTagQuery(suggestion.getPlace(), false));
                    newSuggest.setLabel(getGroupLabel(requestWrapper.getRequest().getLocale(), suggestion,
                            DisplayFilter.builder().excludeStreet(), requestWrapper.getRequest().getLanguageContext()));
                    outputSuggestions.add(newSuggest);
                }
            }
        }

        // Writing the list back here makes the grouped list the input for any later command that
        // reads the context's suggestions.
        context.setSuggestions(outputSuggestions);

    }

    /**
     * The place name goes into the brand field and the build-up area into locality. The street is
     * added only when includeStreet is set, which separates the name+street+city group from the
     * name+city group.
     */
    private String genertaeTagQuery(POI poi, boolean includeStreet) {
        TagQuery tagQuery = new TagQuery();
        tagQuery.setBrand(poi.getName());
        if (includeStreet) {
            tagQuery.setStreet(poi.getStreet());
        }
        tagQuery.setCity(poi.getCity());
        tagQuery.setLocality(poi.getBuildUp());
        tagQuery.setZip(poi.getPostalcode());
        tagQuery.setState(poi.getState());
        tagQuery.setCountry(poi.getCountry());
        return tagQuery.toString();
    }

    /**
     * Builds a street-level tag query from the original names of the street, city and state plus
     * the country name, with no locality. It reads state and country directly from the address.
     */
    private String genertaeTagQuery(StdAddress address) {
        TagQuery tagQuery = new TagQuery();
        tagQuery.setStreet(address.getStreet().getOriginalName());
        tagQuery.setCity(address.getCity().getOriginalName());
        tagQuery.setState(address.getState().getOriginalName());
        tagQuery.setCountry(address.getCountry().getName());
        return tagQuery.toString();
    }

    /**
     * Formats the place's address with the given filter and locale, then joins the place name and
     * that text through StringUtil.getCleanString using the comma separator.
     */
    private String getGroupLabel(Locale locale, Suggestion suggestion, DisplayFilter filter, LanguageContext lc) {
        String addressLabel = DisplayFormatter.getDisplayString(suggestion.getPlace(), locale, filter, lc);
        String streetcity = StringUtil.getCleanString(COMMA_CHAR, true, new String[]{suggestion.getPlace()
                .getName(), addressLabel});
        return streetcity;
    }

    /**
     * Because the parts are joined with "-", different triples can produce the same key when a
     * part contains a hyphen. For example, ("A-B","C","D") and ("A","B-C","D") both give
     * "A-B-C-D".
     */
    private String generateKey(String poiName, String streetName, String cityName) {
        return poiName + "-" + streetName + "-" + cityName;
    }

}
