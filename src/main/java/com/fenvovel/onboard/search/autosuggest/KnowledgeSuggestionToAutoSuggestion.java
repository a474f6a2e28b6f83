/*
 * Converts knowledge-service suggestions into autosuggest Suggestion objects, one per input in the
 * same order, marking each as a place or an address and deriving its id and task type from the
 * input.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestion;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeSuggestionToAutoSuggestion {
    private static final String PLACES_ENTITY_ID_PREFIX = "P-";

    /**
     * Never returns null: null or empty input gives a new empty list. A suggestion with a POI
     * becomes PLACE with id "P-" plus its id (id 42 gives "P-42"); any other becomes ADDRESS and
     * takes its address entity id.
     */
    public static  List<Suggestion> toAutoSuggestion(List<KnowledgeSuggestion> knowledgeSuggestions) {
        List<Suggestion> results = new ArrayList<>();
        if(knowledgeSuggestions == null || knowledgeSuggestions.isEmpty()) {
            return results;
        }
        for(KnowledgeSuggestion knowledgeSuggestion : knowledgeSuggestions) {
            Suggestion result = new Suggestion();
            if(knowledgeSuggestion.getPoi() != null) {
                result.setId(PLACES_ENTITY_ID_PREFIX + knowledgeSuggestion.getId() + "");
                result.setType(Suggestion.SuggestionType.PLACE);
            } else {
                result.setType(Suggestion.SuggestionType.ADDRESS);
                result.setId(knowledgeSuggestion.getAddress().getEntityId());
            }
            // The input type is appended to a prefix, so type T looks up KNOWLEDGE_SUGGESTION_T;
            // Enum.valueOf throws IllegalArgumentException when no such constant exists.
            result.setTaskType(TaskType.valueOf("KNOWLEDGE_SUGGESTION_" + knowledgeSuggestion.getType()));
            result.setAddress(knowledgeSuggestion.getAddress());
            result.setPlace(knowledgeSuggestion.getPoi());
            results.add(result);
        }

        return results;
    }
}
