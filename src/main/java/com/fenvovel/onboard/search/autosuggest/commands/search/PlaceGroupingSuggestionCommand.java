package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.StringUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This command is used to re-group PLACE suggestions based on their Place Info.
 */
public class PlaceGroupingSuggestionCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {
    /**
     * Separator used between the place name and its formatted address in group labels.
     */
    private static final char COMMA_CHAR = ',';

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> req, ContextWrapper<SuggestionContext> reqContext, ResponseWrapper<SuggestionResponse> res)
            throws SearchFlowException {

        SuggestionContext context = reqContext.getContext();

        // Grouping entries are appended to this copy, and the context list is replaced only at the
        // end.
        List<Suggestion> suggestions = new ArrayList<>();

        if (context.getSuggestions() != null && !context.getSuggestions().isEmpty()) {
            // make a copy of all current suggestions
            suggestions.addAll(context.getSuggestions());
        }

        // the data structure holding the group labels, <full group by key, suggestion>
        // group by key = "name + street + city" (full group by)
        Map<String, List<Suggestion>> groupByFull = new HashMap<>();
        // group by key = "name + city" (secondary group by)
        Map<String, List<Suggestion>> groupByShort = new HashMap<>();
        // dedup, group full consists of ids, <full group by key, suggestion id list>
        Map<String, Set<String>> groupByFullSet = new HashMap<>();
        // dedup, group short consists of ids, <full group by key, suggestion id list>
        Map<String, Set<String>> groupByShortSet = new HashMap<>();

        // if query contains number, then do not do grouping, as address needs to be displayed
        if (req.getRequest().getQuery().matches(".*\\d.*")) {
            // The context is left untouched, so a query like "cafe 5th" gets no grouping entries.
            return;
        }

        // group PLACEs based on grouping rules
        for (Suggestion sug : suggestions) {
            if (sug.getType() != Suggestion.SuggestionType.PLACE) {
                // only handle POI suggestions
                continue;
            }

            // Null fields become "null" in the key, so a place with no street keys as
            // "Cafe-null-Austin".
            String key = generateKey(sug.getPlace().getName(), sug.getPlace().getStreet(), sug.getPlace().getCity());

            List<Suggestion> keyList = groupByFull.get(key);

            if (keyList == null) {
                keyList = new ArrayList<>();
            }

            Set<String> sugIdSet = groupByFullSet.get(key);
            if (sugIdSet == null) {
                sugIdSet = new HashSet<>();
            }

            // A suggestion id seen twice under one key is counted once, so a repeated single place
            // never forms a group.
            if (!sugIdSet.contains(sug.getId())) {
                keyList.add(sug);
                groupByFull.put(key, keyList);
                sugIdSet.add(sug.getId());
                groupByFullSet.put(key, sugIdSet);
            }

            // Leaving the street empty, as in "Cafe--Austin", groups same-named places in one city
            // across different streets.
            String shortKey = generateKey(sug.getPlace().getName(), "", sug.getPlace().getCity());

            List<Suggestion> shortKeyList = groupByShort.get(shortKey);
            if (shortKeyList == null) {
                shortKeyList = new ArrayList<>();
            }

            Set<String> groupByShortSetForCurKey = groupByShortSet.get(key);
            if (groupByShortSetForCurKey == null) {
                groupByShortSetForCurKey = new HashSet<>();
            }

            if (!groupByShortSetForCurKey.contains(sug.getId())) {
                shortKeyList.add(sug);
                groupByShort.put(shortKey, shortKeyList);
                groupByShortSetForCurKey.add(sug.getId());
                groupByShortSet.put(key, groupByShortSetForCurKey);
            }

        }

        // get sets of suggestions by going through the hashmap of grouping key
        // generate the grouping suggestions into suggestion list
        // 1. if the grouping set contains more than 1 stores, a new grouping label will be created
        // 2. label will be the first suggestion label in the set

        // grouping suggestion by exact-match grouping rule
        for (String key : groupByFull.keySet()) {
            // Only keys with two or more places produce an entry. It takes its label and tag from
            // the first member, and it is appended after all the originals. HashMap order leaves
            // the order among grouping entries undefined.
            if (groupByFull.get(key).size() > 1) {
                Suggestion sug = groupByFull.get(key).get(0);
                Suggestion groupingInfoSug = new Suggestion();
                groupingInfoSug.setTaskType(sug.getTaskType());
                // Street-level group: the tag includes the street, and the label drops the door
                // number.
                groupingInfoSug.setTagQuery(genertaeTagQuery(sug.getPlace(), true));
                groupingInfoSug.setLabel(getLabel(req.getRequest().getLocale(), sug, DisplayFilter.builder().excludeDoor()));
                suggestions.add(groupingInfoSug);
            }
        }

        // grouping suggestion by partial-match grouping rule
        for (String key : groupByShort.keySet()) {
            // Every full group of two or more also fills its short group with at least two
            // members, so such places get both a street-level and a city-level entry.
            if (groupByShort.get(key).size() > 1) {
                Suggestion sug = groupByShort.get(key).get(0);
                Suggestion groupingInfoSug = new Suggestion();
                groupingInfoSug.setTaskType(sug.getTaskType());
                // City-level group: the tag has no street, and the label drops the street.
                groupingInfoSug.setTagQuery(genertaeTagQuery(sug.getPlace(), false));
                groupingInfoSug.setLabel(getLabel(req.getRequest().getLocale(), sug, DisplayFilter.builder().excludeStreet()));
                suggestions.add(groupingInfoSug);
            }
        }

        // When nothing groups, this is an equal copy of the original list.
        context.setSuggestions(suggestions);

    }

    /**
     * Zip, state and country come from the first member only, even if other members differ.
     */
    private String genertaeTagQuery(POI sugPlace, boolean includePlace) {
        TagQuery tag = new TagQuery();
        tag.setBrand(sugPlace.getName());
        if (includePlace) {
            tag.setStreet(sugPlace.getStreet());
        }
        tag.setCity(sugPlace.getCity());
        tag.setZip(sugPlace.getPostalcode());
        tag.setState(sugPlace.getState());
        tag.setCountry(sugPlace.getCountry());

        return tag.toString();

    }

    private String getLabel(Locale locale, Suggestion sug, DisplayFilter filter) {
        String address = DisplayFormatter.getDisplayString(sug.getPlace(), locale, filter, null);
        return StringUtil.getCleanString(COMMA_CHAR, true, sug.getPlace().getName(), address);
    }

    private String generateKey(String name, String street, String city) {
        return name + "-" + street + "-" + city;
    }
}
