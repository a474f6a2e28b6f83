/*
 * Adds chain (brand) label suggestions from the partial brand matches in the context's place query
 * identifier, replacing the parent's generator. Each brand's best label becomes a suggestion, gets
 * its label tag query as text when present, and is appended only when the list doesn't already
 * contain it. Generation stops as soon as the list has enough suggestions, and any error is
 * rethrown as a SearchFlowException.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.places.queryunderstanding.BrandConfidence;

import java.util.List;

public class AdminChainLabelSuggestionCommand extends LocalChainLabelSuggestionCommand {

    @Override
    protected void generateChainLabelSuggestion(RequestWrapper<SuggestionRequest> reqWrapper,
                                                ContextWrapper<SuggestionContext> contextWrapper, final List<Suggestion> list)
            throws SearchFlowException {
        // An already full list means no brand suggestions are built at all.
        if (hasEnoughSuggestions(list)) return;
        SuggestionContext context = contextWrapper.getContext();
        try {
            List<BrandConfidence> brandList = context.getPlaceQueryIdentifier().getPartialBrandConfList();
            for (BrandConfidence brand : brandList) {
                Suggestion suggestion = buildChainLabelSuggestion(brand.getBestMatchLabel());

                if (null != brand.getLabelTagQuery()) {
                    suggestion.setTagQuery(brand.getLabelTagQuery().toString());
                }
                // Duplicates found by the parent's contains check are dropped, so a brand already
                // suggested does not take a second slot.
                if (!contains(list, suggestion)) {
                    list.add(suggestion);
                }
                // Rechecked after each brand so the list stops at the limit instead of taking
                // every partial match.
                if (hasEnoughSuggestions(list)) return;
            }
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

}
