/*
 * Decides which tiers of places suggestions to run for a request. generateTiers picks a source in
 * order: tiers from config when that field is set, then fixed tiers when the context's languages
 * mark an SZM search, and otherwise createTiers. createTiers puts brand tiers first when the
 * request is a brand candidate, using word-predict tiers when a predicted tag query exists and a
 * default TIER0 otherwise. It then appends plain tiers by index up to and including TIER2.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.Tier;
import com.fenvovel.onboard.search.unifiedautosuggest.TieredSuggestionCommand;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PlacesTieredConfigurationByDefault extends AbstractPlacesTieredConfiguration
{
    /**
     * When non-null, this field overrides every other tier choice in generateTiers.
     */
    private AbstractPlacesTieredConfiguration tiersFromConfig;    

    @Override
    public List<TieredSuggestionCommand> getTiers(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        return generateTiers(requestWrapper.getRequest(), contextWrapper.getContext(), responseWrapper.getResponse());
    }

    @Override
    protected List<TieredSuggestionCommand> generateTiers(SuggestionRequest request, SuggestionContext context, SuggestionResponse response)
    {
        // TODO remove this when it is OK to remove tiersFromConfig
        if (tiersFromConfig != null) {
            return createTiersFromConfig();
        }

        if (QueryIdentifierHelper.isSZMSearch(context.getLanguages())) {
            return createSZMTiers();
        }

        return createTiers(request, context);
    }

    @Override
    protected List<TieredSuggestionCommand> createTiers(SuggestionRequest request, SuggestionContext context)
    {
        List<TieredSuggestionCommand> tiers = new LinkedList<>();

        // Both brand outcomes add their tiers before the index-based fill, so they are placed
        // first in the list.
        if (isBrandCandidate(request, context)) {
            if (context.getFieldTaggedPredictResult() != null && CollectionUtils.isNotEmpty(context.getFieldTaggedPredictResult().getPredictTagQuery())) {
                tiers.addAll(getTierWithWordPredict(request, context));
            } else {
                // add chain tiers when search brand NOT in predict candidate dict
                // TODO: do we need to cover hybrid tier? (local/chain, category, admin) 
                tiers.add(getDefaultTier(Tier.TIER0));
            }
        }

        // TODO: do we need to cover hybrid tier after chain? (local/chain, category, admin)
        int tierIndex = 0;
        // The number of tiers already added is used as the next tier index. With one brand tier
        // present, the loop starts at index 1 and runs through TIER2's index. If the list already
        // reaches past that index, nothing is appended.
        if (CollectionUtils.isNotEmpty(tiers)) {
            tierIndex = tiers.size();
        }

        for (int i = tierIndex; i <= Tier.TIER2.getTierIndex(); i++) {
            // Filler tiers are created empty here, with no commands added to them.
            tiers.add(new TieredSuggestionCommand(Component.PLACES, Tier.getTierByIndex(i)));
        }
        return tiers;
    }
}
