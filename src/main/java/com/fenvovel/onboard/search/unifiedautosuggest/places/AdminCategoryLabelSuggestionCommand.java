/*
 * Adds category-label suggestions to a shared list from the partial category matches in the
 * context's place query identifier, replacing the parent's generator. Each match becomes a label
 * suggestion, gets its label tag query as text when one exists, and is added only if the list
 * lacks it. The loop stops once the list has enough results, and any failure is rethrown as a
 * SearchFlowException.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;

import java.util.List;

public class AdminCategoryLabelSuggestionCommand extends LocalCategoryLabelSuggestionCommand {

    @Override
    protected void generateCategorySuggestion(RequestWrapper<SuggestionRequest> reqWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                                              final List<Suggestion> list)
            throws SearchFlowException {
        // Returns at once when earlier commands have already filled the list, so nothing is built.
        if (hasEnoughResults(list)) return;
        SuggestionContext context = contextWrapper.getContext();
        try {
            List<CategoryConfidence> categoryList = context.getPlaceQueryIdentifier().getPartialCategoryConfList();
            for (CategoryConfidence category : categoryList) {
                Suggestion suggestion = buildCategoryLabelSuggestion(category.getBestMatchLabel());

                // The tag query is optional, so a match without one keeps whatever
                // buildCategoryLabelSuggestion set.
                if (null != category.getLabelTagQuery()) {
                    suggestion.setTagQuery(category.getLabelTagQuery().toString());
                }
                if (!containsSuggestion(suggestion, list)) {
                    list.add(suggestion);
                }
                // Checked after each candidate so the list never grows past the limit: if it fills
                // on the second of five matches, the last three are never built.
                if (hasEnoughResults(list)) return;
            }
        } catch (Exception e) {
            // Every exception is wrapped, including a NullPointerException from a missing
            // identifier or category list.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

}
