/*
 * Removes duplicate suggestions in two passes and writes the result back into the context. The
 * first pass keeps the first PLACE suggestion for each id and keeps all other types. The list is
 * then sorted with WeightComparator. The second pass drops any non-QUERY suggestion whose
 * case-insensitive label already appeared earlier in that sorted order, so the kept copy is the
 * one the comparator places first.
 */
package com.fenvovel.onboard.search.autosuggest.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.WeightComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Dedup places.
 *
 */
public class POIDedupCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestRequestWrapper,
                             ContextWrapper<SuggestionContext> contextContextWrapper,
                             ResponseWrapper<SuggestionResponse> suggestionResponseResponseWrapper) throws SearchFlowException {
        SuggestionContext context = contextContextWrapper.getContext();
        context.setSuggestions(dedup(context.getSuggestions()));
    }

    private List<Suggestion> dedup(List<Suggestion> originalSuggestions) {

        // CollectionUtils.size treats null as 0, so both null and empty lists are returned
        // unchanged.
        if (CollectionUtils.size(originalSuggestions) == 0) {
            return originalSuggestions;
        }

        Set<String> set = new HashSet<>();
        List<Suggestion> list = new ArrayList<>();

        //dedup places by id
        for (Suggestion suggestion : originalSuggestions) {
            if (Suggestion.SuggestionType.PLACE == suggestion.getType()) {
                String id = suggestion.getId();
                // The first PLACE suggestion with a given id, in input order, is kept. Null ids
                // are deduplicated too, because HashSet accepts null.
                if (!set.contains(id)) {
                    list.add(suggestion);
                    set.add(id);
                }
            } else {
                list.add(suggestion);
            }
        }

        //sort
        Collections.sort(list, new WeightComparator());

        // duplicate label(case insensitive)
        set.clear();
        Iterator<Suggestion> iterator = list.iterator();
        while (iterator.hasNext()) {
            Suggestion suggestion = iterator.next();
            // QUERY suggestions are never removed and never add their labels. A place whose label
            // matches a query suggestion is therefore kept.
            if (suggestion.getType() == Suggestion.SuggestionType.QUERY) {
                continue;
            }
            // Root-locale uppercasing makes "Cafe" and "CAFE" collide whatever the default locale
            // is.
            String label = suggestion.getLabel().toUpperCase(Locale.ROOT);
            if (set.contains(label)) {
                iterator.remove();
            } else {
                set.add(label);
            }
        }

        return list;
    }

}
