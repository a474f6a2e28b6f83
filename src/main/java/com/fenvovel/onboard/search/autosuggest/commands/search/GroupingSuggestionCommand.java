/*
 * Post-processes the suggestions already in the context and writes a rebuilt list back with
 * setSuggestions. In every region, a PLACE suggestion is removed when its id is a child id of
 * another PLACE in the list that is not a subway station. Outside CN/TW, PLACE suggestions are
 * grouped by name+street+city and by name+city, and each group of two or more distinct ids adds a
 * GROUPED_POI entry; a query containing a digit stops the command before anything changes. In
 * CN/TW, STREET address suggestions are grouped by (city, street) and then by locality. Streets
 * seen in two or more localities have their individual street and cross-street entries removed and
 * replaced by one GROUPED_STREET entry.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.onboard.commons.config.SearchConfig;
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
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestConfig;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapIterator;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * Generate extra suggestions with grouping if 2 or more PLACEs with same name
 * and in same city.
 */
public class GroupingSuggestionCommand
    extends AbstractSuggestionSearchCommand
{
    /**
     * Read once at class load from SearchConfig. A place that carries this category id counts as a
     * subway station, and its children are left in the list.
     */
    private static final int subwayCatgoryId = SearchConfig.getConf().getInt("subway.category.id.autosuggest");

    /**
     * Read once at class load from AutosuggestConfig.
     */
    private static final boolean IS_TAG_QUERY_ENCODING = AutosuggestConfig.getTagQueryEncoding();

    @Override
    public TaskType getTaskType()
    {
        return TaskType.GROUPED_POI;
    }

    @Override
    protected void doSearch(
        RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException
    {
        SuggestionContext context = contextWrapper.getContext();
        // A copy of the context's list, so removals and additions happen on a new list that
        // replaces the old one at the end. The Suggestion objects themselves are shared, so
        // in-place edits such as clearing a locality reach them too.
        List<Suggestion> suggestions = new ArrayList<Suggestion>();

        if (context.getSuggestions() != null
            && !context.getSuggestions().isEmpty())
        {
            suggestions.addAll(context.getSuggestions());
        }

        // Street-level grouping, keyed name-street-city.
        Map<String, List<Suggestion>> nameCityToSuggestionMap =
            new HashMap<String, List<Suggestion>>();
        // City-level grouping, keyed with an empty street, so the same places can form both a
        // street group and a city group.
        Map<String, List<Suggestion>> nameCityToSuggestionMapExtra =
            new HashMap<String, List<Suggestion>>();
        // Per-key id sets keep repeated ids out of a group, so a group needs at least two distinct
        // ids before it qualifies.
        Map<String, Set<String>> keyToIds = new HashMap<String, Set<String>>();
        Map<String, Set<String>> keyToIdsExtra =
            new HashMap<String, Set<String>>();
        Set<String> parentIdSet = new HashSet<String>();
        // Keyed by (city, street original name); each value maps a locality to the street
        // suggestions found under it.
        MultiKeyMap matsStreetAddress = new MultiKeyMap();

        // outside CN/TW, skip grouping when the query contains any digit
        if (!Region.is(Region.CN) && !Region.is(Region.TW))
        {
            String address =
                requestWrapper.getRequest().getQuery();
            // Matches a digit anywhere in the query. For example, "12 main" returns here and
            // leaves the context's suggestions exactly as they were, because setSuggestions is
            // never reached.
            if (address.matches(".*\\d.*"))
            {
                return;
            }

        }

        for (Suggestion item : suggestions)
        {
            if (item.getType() == Suggestion.SuggestionType.PLACE)
            {
                // For example, name "Cafe", street "Main St" and city "Springfield" give the key
                // "Cafe-Main St-Springfield".
                String key =
                    generateKey(item.getPlace().getName(), item.getPlace()
                        .getStreet(), item.getPlace().getCity());

                List<Suggestion> list = nameCityToSuggestionMap.get(key);
                if (list == null)
                {
                    list = new ArrayList<Suggestion>();
                    nameCityToSuggestionMap.put(key, list);
                }

                Set<String> posIdSet = keyToIds.get(key);
                if (posIdSet == null)
                {
                    posIdSet = new HashSet<String>();
                    keyToIds.put(key, posIdSet);
                }
                // A suggestion whose id is already in this key's group is not added again.
                if (!posIdSet.contains(item.getId()))
                {
                    list.add(item);
                    posIdSet.add(item.getId());
                }

                // The same place with an empty street gives "Cafe--Springfield", which groups it
                // with same-named places anywhere in the city.
                key =
                    generateKey(item.getPlace().getName(), "", item.getPlace()
                        .getCity());

                list = nameCityToSuggestionMapExtra.get(key);
                if (list == null)
                {
                    list = new ArrayList<Suggestion>();
                    nameCityToSuggestionMapExtra.put(key, list);
                }

                posIdSet = keyToIdsExtra.get(key);
                if (posIdSet == null)
                {
                    posIdSet = new HashSet<String>();
                    keyToIdsExtra.put(key, posIdSet);
                }
                if (!posIdSet.contains(item.getId()))
                {
                    list.add(item);
                    posIdSet.add(item.getId());
                }

                // Only places with a children list contribute. A null category array counts as
                // "not a subway station", so all of its children are collected.
                String childrenIds[] = item.getPlace().getChildrenIds();
                int categoryIds[] = item.getPlace().getCategoryIds();
                boolean isSubwayStation = false;
                if (childrenIds != null)
                {
                    if (categoryIds != null)
                    {
                        for (int category : categoryIds)
                        {
                            if (category == subwayCatgoryId)
                            {
                                isSubwayStation = true;
                            }
                        }
                    }
                    if (isSubwayStation == false)
                    {
                        for (String childId : childrenIds)
                        {
                            parentIdSet.add(childId);
                        }
                    }
                }
            }
            else if (item.getType() == Suggestion.SuggestionType.ADDRESS
                && (Region.is(Region.CN) || Region.is(Region.TW)))
            {

                // The CN/TW branch only groups STREET addresses that are not recent searches and
                // that have a city, street and locality but no door.
                if (item.getAddress() != null
                    && item.getAddress().getAddressType() != null)
                {
                    if (item.getAddress().getAddressType() == AddressType.STREET && item.getTaskType()!=TaskType.RECENT_SEARCHES)
                    {
                        if (item.getAddress().getAddress() != null
                            && item.getAddress().getAddress().getCity() != null
                            && item.getAddress().getAddress().getStreet() != null
                            && item.getAddress().getAddress().getLocality() != null
                            && item.getAddress().getAddress().getDoor() == null )
                        {
                            String city = item.getAddress().getAddress()
                                .getCity().toString();

                            String streetName = item.getAddress().getAddress()
                                .getStreet().getOriginalName();

                            String locality = item.getAddress().getAddress()
                                .getLocality().toString();

                            Map<String, List<Suggestion>> cityMap = null;
                            List<Suggestion> sugggeions = null;

                            // The first sighting of a (city, street) pair creates its locality
                            // map; later sightings either add to an existing locality's list or
                            // open a new locality entry.
                            if (matsStreetAddress
                                .containsKey(city, streetName))
                            {
                                cityMap = (Map<String, List<Suggestion>>) matsStreetAddress
                                    .get(city, streetName);
                                if (cityMap.containsKey(locality))
                                {
                                    sugggeions = cityMap.get(locality);
                                }
                                else
                                {
                                    sugggeions = new ArrayList<Suggestion>();
                                    cityMap.put(locality, sugggeions);
                                }
                            }
                            else
                            {
                                cityMap = new HashMap<String, List<Suggestion>>();
                                sugggeions = new ArrayList<Suggestion>();
                                cityMap.put(locality, sugggeions);
                                matsStreetAddress.put(city, streetName, cityMap);
                            }
                            sugggeions.add(item);
                        }

                    }    
                }

            }
        }

        // Runs in all regions. The grouping maps were filled before this removal, so child places
        // removed here still count toward the POI groups built below.
        if (CollectionUtils.isNotEmpty(parentIdSet))
        {
            for (ListIterator<Suggestion> iterator =
                suggestions.listIterator(); iterator.hasNext();)
            {
                Suggestion item = iterator.next();
                if (item.getType() == Suggestion.SuggestionType.PLACE)
                {
                    if (parentIdSet.contains(item.getPlace().getId()))
                    {
                        iterator.remove();
                    }
                }
            }
        }
        
        //Remove street entry if it is only one.
        if ((Region.is(Region.CN) || Region.is(Region.TW)) && matsStreetAddress.size()>0){
            // Drops streets seen under only one locality. For example, "Main St" in one city under
            // localities A and B stays, while a street seen only under A is removed and is neither
            // grouped nor stripped from the list.
            MapIterator iter = matsStreetAddress.mapIterator();
            MultiKey key;
            Map<String, List<Suggestion>> cityMap = null;
            while (iter.hasNext()) {
             key = (MultiKey) iter.next();
             cityMap = (Map<String, List<Suggestion>>) iter.getValue();
             if (cityMap.size()<=1){
                 iter.remove();
             }
           }
        }
        
        if ((Region.is(Region.CN) || Region.is(Region.TW)) && matsStreetAddress.size()>0)
        {
            // Removes individual STREET and CROSS_STREET suggestions (not recent, with city and
            // street, no door) when their (city, street) pair was kept above. Cross streets are
            // also removed when both street names are equal, whether or not that street is
            // grouped. Locality is not required here.
            for (ListIterator<Suggestion> iterator =
                suggestions.listIterator(); iterator.hasNext();)
            {
                Suggestion item = iterator.next();
                if (item.getType() == Suggestion.SuggestionType.ADDRESS)
                {
                    if (item.getAddress() != null
                        && item.getAddress().getAddressType() != null)
                    {
                        if (item.getAddress().getAddressType() == AddressType.STREET||item.getAddress().getAddressType() == AddressType.CROSS_STREET) // also Cross_street removed
                        {
                            if (item.getAddress().getAddress() != null
                                && item.getAddress().getAddress().getCity() != null
                                && item.getAddress().getAddress().getStreet() != null
                                && item.getAddress().getAddress().getDoor() == null && item.getTaskType()!=TaskType.RECENT_SEARCHES)
                            {
                                if (  (matsStreetAddress.containsKey(item.getAddress()
                                                                   .getAddress().getCity().toString(), item
                                                        .getAddress()
                                                        .getAddress()
                                                        .getStreet()
                                                        .getOriginalName())) ||
                                                        (item.getAddress().getAddressType() == AddressType.CROSS_STREET && 
                                                        
                                                         item.getAddress().getAddress().getStreet().getOriginalName().equals( item.getAddress().getAddress().getXstreet().getOriginalName()       ))
                                )
                                {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            }

            // add group for the groups
            MapIterator iter = matsStreetAddress.mapIterator();
            MultiKey key;
            Map<String, List<Suggestion>> cityMap = null;
            while (iter.hasNext())
            {
                // After the filter above, each remaining entry has at least two localities; the
                // representative comes from whichever locality the HashMap yields first.
                key = (MultiKey) iter.next();
                cityMap = (Map<String, List<Suggestion>>) iter.getValue();
                if (cityMap.size() > 0)
                {
                    List<Suggestion> sugggeions =
                        cityMap.entrySet().iterator().next().getValue();
                    Suggestion item = sugggeions.get(0);
                    if (item.getAddress()!=null&&item.getAddress()
                        .getAddress() != null)
                    {
                        // Clearing the locality on the standard, original and rich addresses lets
                        // the tag query and label describe the whole street. This representative
                        // meets the removal conditions above, so it is no longer in the list
                        // itself.
                        item.getAddress().getAddress().setLocality(null);  //removal of locality
                        if (null != item.getAddress().getOriginalAddress()){
                            item.getAddress().getOriginalAddress().setLocality(null);
                        }
                        if (null != item.getAddress().getRichAddress()){
                            item.getAddress().getRichAddress().setLocality(null);
                        }
                        Suggestion suggestion = new Suggestion();
                        suggestion.setTaskType(TaskType.GROUPED_STREET);
                        // For TW the tag query leaves out the state and uses toString; the other
                        // branch adds the state and uses toStringNoEncoding.
                        if (Region.is(Region.TW))
                        {
                            suggestion.setTagQuery(genertaeTagQueryTWN(item
                                .getAddress().getAddress()));
                        }
                        else
                        {
                            if (IS_TAG_QUERY_ENCODING)
                            {
                                suggestion.setTagQuery(generateTagQuery(item
                                    .getAddress().getAddress()));
                            }
                            else
                            {
                                suggestion.setTagQuery(generateTagQuery(item
                                    .getAddress().getAddress()));
                            }

                        }

                        // The label is built from the representative after its locality has been
                        // cleared.
                        suggestion.setLabel(SuggestionQueryHelper.getLabel(
                            requestWrapper.getRequest(), item));


                        suggestions.add(suggestion);
                    }

                }
            }
        }

        // POI grouping runs only outside CN/TW. Places sharing name, street and city also share
        // name and city, so two "Cafe" places on Main St in Springfield add both a street-level
        // and a city-level GROUPED_POI entry.
        if (!Region.is(Region.CN) && !Region.is(Region.TW))
        {
            // place
            for (Map.Entry<String, List<Suggestion>> entry : nameCityToSuggestionMap
                .entrySet())
            {
                if (entry.getValue().size() > 1)
                {
                    // The first item added to the group supplies the tag query and the label; the
                    // street-level label leaves out the door.
                    Suggestion item = entry.getValue().get(0);
                    Suggestion suggestion = new Suggestion();
                    suggestion.setTaskType(TaskType.GROUPED_POI);
                    suggestion.setTagQuery(generateTagQuery(item.getPlace(),
                        true));
                    suggestion.setLabel(getGroupLabel(
                        requestWrapper.getRequest(), item, DisplayFilter
                        .builder().excludeDoor(), requestWrapper.getRequest().getLanguageContext()));
                    suggestions.add(suggestion);
                }
            }

            for (Map.Entry<String, List<Suggestion>> entry : nameCityToSuggestionMapExtra
                .entrySet())
            {
                if (entry.getValue().size() > 1)
                {
                    Suggestion item = entry.getValue().get(0);
                    Suggestion suggestion = new Suggestion();
                    suggestion.setTaskType(TaskType.GROUPED_POI);
                    suggestion.setTagQuery(generateTagQuery(item.getPlace(),
                        false));
                    // The city-level label leaves out the street, matching the tag query built
                    // without a street.
                    suggestion.setLabel(getGroupLabel(
                        requestWrapper.getRequest(), item, DisplayFilter
                        .builder().excludeStreet(), requestWrapper.getRequest().getLanguageContext()));
                    suggestions.add(suggestion);
                }
            }
        }

        // Only reached when the digit check did not return early, so an early return leaves the
        // context's original list in place.
        context.setSuggestions(suggestions);
    }

    /**
     * The place name fills the brand, the street is added only when requested, and the build-up
     * area fills the locality slot.
     */
    private String generateTagQuery(POI place, boolean street)
    {
        TagQuery tagQuery = new TagQuery();
        tagQuery.setBrand(place.getName());
        if (street)
        {
            tagQuery.setStreet(place.getStreet());
        }
        tagQuery.setCity(place.getCity());
        tagQuery.setLocality(place.getBuildUp());
        tagQuery.setZip(place.getPostalcode());
        tagQuery.setState(place.getState());
        tagQuery.setCountry(place.getCountry());

        return tagQuery.toString();
    }

    /**
     * Dereferences the street, city, state and country directly, so all four must be present on
     * the address.
     */
    private String generateTagQuery(StdAddress stdAddress)
    {
        TagQuery tagQuery = new TagQuery();
        tagQuery.setStreet(stdAddress.getStreet().getOriginalName());
        tagQuery.setCity(stdAddress.getCity().getOriginalName());
        tagQuery.setState(stdAddress.getState().getOriginalName());
        tagQuery.setCountry(stdAddress.getCountry().getName());

        return tagQuery.toStringNoEncoding();
    }

    private String genertaeTagQueryTWN(StdAddress stdAddress)
    {
        TagQuery tagQuery = new TagQuery();
        tagQuery.setStreet(stdAddress.getStreet().getOriginalName());
        tagQuery.setCity(stdAddress.getCity().getOriginalName());
        tagQuery.setCountry(stdAddress.getCountry().getName());

        return tagQuery.toString();
    }

    /**
     * Joins the place name and the formatted address, with "<br/>" for two-line requests or the
     * request's comma otherwise; getCleanString receives false and true respectively.
     */
    private String getGroupLabel(
        SuggestionRequest request,
        Suggestion item,
        DisplayFilter filter, LanguageContext context)
    {
        String addr =
            DisplayFormatter.getDisplayString(item.getPlace(),
                request.getLocale(), filter,context);
        AddressLine line = request.getLine();

        String suggestionString = "";
        if (line == AddressLine.two)
        {
            suggestionString =
                StringUtil.getCleanString("<br/>", false, item.getPlace()
                    .getName(), addr);
        }
        else
        {
            suggestionString =
                StringUtil.getCleanString(SuggestionQueryHelper.getComma(request), true,
                    item.getPlace().getName(), addr);
        }
        return suggestionString;
    }

    /**
     * Null parts are concatenated as the text "null", so places that lack the same field can still
     * share a key.
     */
    private String generateKey(String name, String street, String city)
    {
        return name + "-" + street + "-" + city;
    }
}
