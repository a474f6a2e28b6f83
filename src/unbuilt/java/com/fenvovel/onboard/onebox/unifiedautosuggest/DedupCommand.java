/*
 * Removes duplicate suggestions from the context's list and, for pattern-language locales,
 * collapses street addresses that share a city and street name but appear in several localities
 * into one grouped query suggestion. doExecute keeps the first suggestion per label and per
 * address id, where a new xstreet id lets a repeated address id through. It then optionally calls
 * groupAllSuggestion and writes the result back into the context. Grouping puts the new grouped
 * suggestions ahead of the rest and clears the locality on each group's template address.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.UnifiedSuggestionUtil;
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
 * Runs as a search-flow command on the SuggestionContext; the list it stores replaces the incoming
 * suggestions.
 */
public class DedupCommand extends AbstractCacheableCommand {

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> request,
                             ContextWrapper<SuggestionContext> context,
                             ResponseWrapper<SuggestionResponse> response) throws SearchFlowException {

        List<Suggestion> suggestions = context.getContext().getSuggestions();

        // Skip if empty
        if (CollectionUtils.isEmpty(suggestions)) {
            return;
        }

        // Seen labels, address ids and xstreet ids. They are filled only from suggestions that are
        // kept, so the first occurrence in list order wins.
        Set<String> labels = new HashSet<>();
        Set<Long> ids = new HashSet<>();
        Set<String> xstreetIds = new HashSet<>();

        List<Suggestion> dedupList = new ArrayList<>();
        for (Suggestion suggestion : suggestions) {
            // A suggestion is skipped when its label was seen before, or when its address id was
            // seen and it has either no xstreet id or an xstreet id already seen. For example, two
            // entries with the same id and distinct xstreet ids both survive, but a later entry
            // with that id and no xstreet id is dropped.
            if (labels.contains(suggestion.getLabel())
                    || ((suggestion.getAddress() != null && ids.contains(suggestion.getAddress().getId()))
                    && (suggestion.getAddress().getAddress().getXstreetId() == null
                    || xstreetIds.contains(suggestion.getAddress().getAddress().getXstreetId())))) {
                continue;
            }
            if (suggestion.getAddress() != null) {
                ids.add(suggestion.getAddress().getId());
                if(suggestion.getAddress().getAddress().getXstreetId()!=null){
                    xstreetIds.add(suggestion.getAddress().getAddress().getXstreetId());
                }
            }
            labels.add(suggestion.getLabel());
            dedupList.add(suggestion);
        }
        // Grouping runs only for locales that UnifiedSuggestionUtil reports as pattern languages;
        // other locales keep the deduplicated list unchanged.
        SuggestionRequest sr = request.getRequest();
        if(UnifiedSuggestionUtil.isPatternLanguage(sr.getLocale())){
            dedupList = groupAllSuggestion(dedupList,sr);
        }
        context.getContext().setSuggestions(dedupList);
    }

    /**
     * Builds a new list with the grouped street suggestions first, then the untouched suggestions
     * in their original order. The input list itself is not modified, though the template
     * suggestions' address objects are.
     */
    private List<Suggestion>  groupAllSuggestion(List<Suggestion> suggestions,SuggestionRequest request) {
        MultiKeyMap grouped = new MultiKeyMap();
        List<Suggestion> groupedSuggestions = new ArrayList<>();
        List<Suggestion> normalSuggestions = new ArrayList<>();
        // Works on a copy, so the removals below do not change the list passed in.
        if (null != suggestions && suggestions.size() > 0) {
            normalSuggestions.addAll(suggestions);
        }

        // Indexes non-recent STREET address suggestions that have a city, street and locality,
        // first by (city, street original name) and then by locality.
        for (Suggestion suggestion : normalSuggestions) {
            if (suggestion.getType() == Suggestion.SuggestionType.ADDRESS && suggestion.getAddress() != null
                    && suggestion.getAddress().getAddressType() != null &&
                    suggestion.getAddress().getAddressType() == AddressType.STREET && (suggestion.getTaskType()!= TaskType.RECENT_SEARCHES)
                    && suggestion.getAddress().getAddress() != null &&  suggestion.getAddress().getAddress().getCity() != null &&
                    suggestion.getAddress().getAddress().getStreet() != null && suggestion.getAddress().getAddress().getLocality() != null) {
                String city = suggestion.getAddress().getAddress().getCity().toString();
                String street = suggestion.getAddress().getAddress().getStreet().getOriginalName();
                String locality = suggestion.getAddress().getAddress().getLocality().toString();
                List<Suggestion> inner = null;
                Map<String, List<Suggestion>> localMap = null;
                if (grouped.containsKey(city, street)) {
                    localMap = (Map<String, List<Suggestion>>) grouped.get(city, street);
                    if (localMap.containsKey(locality)) {
                        inner = localMap.get(locality);
                    } else {
                        inner = new ArrayList<>();
                        localMap.put(locality, inner);
                    }
                } else {
                    localMap = new HashMap<>();
                    inner = new ArrayList<>();
                    localMap.put(locality, inner);
                    grouped.put(city, street, localMap);
                }
                inner.add(suggestion);
            }
        }

        // Keeps only streets that occur in two or more localities of the same city. For example,
        // Main St in localities L1 and L2 stays, while a street seen in a single locality is
        // dropped from grouping.
        if (grouped.size() > 0) {
            MapIterator iterator = grouped.mapIterator();
            while (iterator.hasNext()) {
                MultiKey k = (MultiKey) iterator.next();
                Map<String, List<Suggestion>> localMap = (Map<String, List<Suggestion>>) iterator.getValue();
                if(localMap.size() <= 1){
                    iterator.remove();
                }
            }
        }

        if (grouped.size() > 0) {
            ListIterator<Suggestion> suggListIter = normalSuggestions.listIterator();
            while (suggListIter.hasNext()) {
                Suggestion suggestion = suggListIter.next();
                // Removes every non-recent STREET suggestion whose (city, street) is a kept group
                // key. Unlike the indexing pass, a missing locality does not exempt a suggestion
                // here.
                if (suggestion.getType() == Suggestion.SuggestionType.ADDRESS && suggestion.getAddress() != null
                        && suggestion.getAddress().getAddressType() != null &&
                        suggestion.getAddress().getAddressType() == AddressType.STREET && suggestion.getAddress().getAddress() != null &&
                        suggestion.getAddress().getAddress().getCity() != null &&
                        suggestion.getAddress().getAddress().getStreet() != null &&
                        (suggestion.getTaskType() != TaskType.RECENT_SEARCHES) &&
                        grouped.containsKey(suggestion.getAddress().getAddress().getCity().toString(),
                                suggestion.getAddress().getAddress().getStreet().getOriginalName())) {
                    suggListIter.remove();
                }
            }

            // Emits one grouped suggestion per kept (city, street), in the MultiKeyMap's iteration
            // order.
            MapIterator iterator = grouped.mapIterator();
            while (iterator.hasNext()) {
                iterator.next();
                Map<String, List<Suggestion>> localMap = (Map<String, List<Suggestion>>) iterator.getValue();
                if (localMap.size() > 0) {
                    // The template is the first suggestion of whichever locality the HashMap
                    // yields first, so which locality's entry is used is not fixed.
                    Map.Entry<String, List<Suggestion>> entry = localMap.entrySet().iterator().next();
                    Suggestion suggestion = entry.getValue().get(0);
                    if (suggestion.getAddress() != null && suggestion.getAddress().getAddress() != null) {
                        // Locality is cleared on the standardized, original and rich addresses
                        // before the tag query and label are built from this suggestion; the
                        // change is made in place on the template's address objects.
                        suggestion.getAddress().getAddress().setLocality(null);
                        if(null != suggestion.getAddress().getOriginalAddress()){
                            suggestion.getAddress().getOriginalAddress().setLocality(null);
                        }
                        if(null != suggestion.getAddress().getRichAddress()){
                            suggestion.getAddress().getRichAddress().setLocality(null);
                        }
                        // The group entry is a QUERY with task type GROUPED_STREET and the ADDRESS
                        // tag, reusing the template's matched patterns and tagged terms.
                        Suggestion groupSuggestion = new Suggestion();
                        groupSuggestion.setType(Suggestion.SuggestionType.QUERY);
                        groupSuggestion.setTaskType(TaskType.GROUPED_STREET);
                        groupSuggestion.setTag(Tag.ADDRESS);
                        groupSuggestion.setActualMatchedPatterns(suggestion.getActualMatchedPatterns());
                        groupSuggestion.setUnifiedFieldTaggedTermList(suggestion.getUnifiedFieldTaggedTermList());
                        String twgQuery = this.generateTagQuery(suggestion);
                        groupSuggestion.setTagQuery(twgQuery);
                        groupSuggestion.setLabel(SuggestionQueryHelper.getLabel(request,suggestion));
                        groupedSuggestions.add(groupSuggestion);
                    }
                }
            }
            
        }

        // Ungrouped suggestions follow the grouped ones; when there are no groups, the output
        // keeps the input order.
        if (normalSuggestions.size() > 0) {
            groupedSuggestions.addAll(normalSuggestions);
        }
        return groupedSuggestions;
    }

    /**
     * to generate the tagquery for new group suggestion
     * */
    private String generateTagQuery(Suggestion suggestion) {
        // Street and city are guaranteed by the grouping filter; state and country are not checked
        // by the caller. State may be absent; country must be non-null.
        StdAddress addr = suggestion.getAddress().getAddress();
        TagQuery newTagQuery = new TagQuery();
        newTagQuery.setStreet(addr.getStreet().getOriginalName());
        newTagQuery.setCity(addr.getCity().getOriginalName());
        if (addr.getState() != null) {
            newTagQuery.setState(addr.getState().getOriginalName());
        }
        // Country is given by its ISO3 name, whereas street, city and state use their original
        // names; the query string is serialized without encoding.
        newTagQuery.setCountry(addr.getCountry().getIso3Name());
        return newTagQuery.toStringNoEncoding();
    }

}
