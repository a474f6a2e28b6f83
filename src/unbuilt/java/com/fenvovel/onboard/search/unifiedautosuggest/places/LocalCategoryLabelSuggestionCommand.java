/*
 * Produces category-label suggestions without running an index search. It reads the partial
 * category confidences from the context's query identifier and turns the best-match label of each,
 * up to three, into a suggestion. Each suggestion carries CATEGORY_QUERY as task type, zero
 * distance and a tag query whose brand is the capitalised label. All results go into a single
 * group with LOCAL scope.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractPlaceSuggestionCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;

public class LocalCategoryLabelSuggestionCommand extends AbstractPlaceSuggestionCommand {

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response)
                    throws SearchFlowException {

        SuggestionContext suggestContext = context.getContext();

        SuggestionCandidates suggestCandidates = new SuggestionCandidates();

        try {
            // The list order decides which three labels are kept, since the code does not sort it.
            // A null identifier or list throws here and is rewrapped below.
            List<CategoryConfidence> categoryConfidences = suggestContext.getPlaceQueryIdentifier().getPartialCategoryConfList();
            List<Suggestion> suggestions = new ArrayList<>();
            for (CategoryConfidence categoryConfidence : categoryConfidences) {
                suggestions.add(getCategoryLabelSuggestion(categoryConfidence.getBestMatchLabel()));
                // The size check comes after the add, so the loop stops once the third suggestion
                // is added: five confidences yield three suggestions, and two yield two.
                if (suggestions.size() >= 3) {
                    break;
                }
            }
            // A group is added even when the list is empty, so this path always returns exactly
            // one group.
            suggestCandidates.addGroup(new SuggestionGroup(suggestions, getTaskType()));
        } catch (Exception ex) {
            // Any failure is rethrown as SearchFlowException, with the original exception as cause
            // and its message.
            throw new SearchFlowException(ex, ex.getMessage());
        }

        return suggestCandidates;
    }


    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response) {
        return null;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.CATEGORY_QUERY;
    }

    /**
     * Builds one suggestion from a label. For example, 'coffee' keeps the label 'coffee' and gets
     * a tag query built from brand 'Coffee', since StringUtils.capitalize upper-cases only the
     * first character.
     */
    protected Suggestion getCategoryLabelSuggestion(String label) {
        Suggestion suggestion = new Suggestion();
        suggestion.setLabel(label);
        suggestion.setTaskType(getTaskType());
        suggestion.setDistance(0);
        TagQuery tagQuery = new TagQuery();
        tagQuery.setBrand(StringUtils.capitalize(label));
        suggestion.setTagQuery(tagQuery.toString());
        return suggestion;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return SuggestionScopeType.LOCAL;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

}
