/*
 * Pattern-driven tier setup for places that replaces the default's brand-candidate and
 * word-predict checks with the isBrandSearch flag from the context's unified candidate analysis.
 * generateTiers skips the config-tier override and goes straight to SZM tiers or createTiers. The
 * class also builds a tagged TIER3 and a hybrid TIER4, adding brand-specific label commands only
 * for brand searches. Every tier it fills ends with the shared post-process commands.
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
import com.fenvovel.onboard.search.unifiedautosuggest.TaggedHybridSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.TieredSuggestionCommand;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PlacesTieredConfigurationByPattern extends PlacesTieredConfigurationByDefault
{

    private AbstractPlacesTieredConfiguration tiersFromConfig;

    @Override
    public List<TieredSuggestionCommand> getTiers(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {

        return generateTiers(requestWrapper.getRequest(), contextWrapper.getContext(), responseWrapper.getResponse());
    }

    @Override
    public List<TieredSuggestionCommand> generateTiers(SuggestionRequest request, SuggestionContext context, SuggestionResponse response)
    {
        // Unlike the default configuration, there is no check for config-supplied tiers here.
        if (QueryIdentifierHelper.isSZMSearch(context.getLanguages())) {
            return createSZMTiers();
        }

        return createTiers(request, context);
    }

    @Override
    protected List<TieredSuggestionCommand> createTiers(SuggestionRequest request, SuggestionContext context)
    {
        List<TieredSuggestionCommand> tiers = new LinkedList<>();

        // Requires getUnifiedCandidatesAnalyzedResult() to be non-null; a brand search puts the
        // default TIER0 first.
        if (context.getUnifiedCandidatesAnalyzedResult().isBrandSearch()) {
            tiers.add(getDefaultTier(Tier.TIER0));
        }

        // TODO: do we need to cover hybrid tier after chain? (local/chain, category, admin)
        int tierIndex = 0;
        // Same fill rule as the default configuration: the count of tiers already added is the
        // first index to fill, through TIER2's index.
        if (CollectionUtils.isNotEmpty(tiers)) {
            tierIndex = tiers.size();
        }

        for (int i = tierIndex; i <= Tier.TIER2.getTierIndex(); i++) {
            tiers.add(new TieredSuggestionCommand(Component.PLACES, Tier.getTierByIndex(i)));
        }
        return tiers;
    }

    @Override
    public TieredSuggestionCommand getTaggedTier(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        // Commands are added in a fixed order: word-gram and local tagged commands come first,
        // then the brand-only commands, then the faraway command, and post-processing comes last.
        TieredSuggestionCommand taggedTier = new TieredSuggestionCommand(Component.PLACES, Tier.TIER3);

        taggedTier.add(new LocalPlaceWordGramSuggestionCommand());
        taggedTier.add(new LocalTaggedPlaceSequentialSuggestionCommand());
        
        // The null checks only guard the brand-only commands. The word-gram, local and faraway
        // commands are added even when the context is missing.
        if (null != contextWrapper && null != contextWrapper.getContext() &&
                contextWrapper.getContext().getUnifiedCandidatesAnalyzedResult().isBrandSearch()) {
            taggedTier.add(new TaggedPlaceQueryIdentifier());
            // brand query
            taggedTier.add(new AdminChainLabelSuggestionCommand());
            // category(brand) query
            taggedTier.add(new AdminCategoryLabelSuggestionCommand());
        }        

        taggedTier.add(new FarawayTaggedPlaceSequentialSuggestionCommand());
        // Post-process commands go after every suggestion command, so they see the whole tier's
        // output.
        addPostProcessCommands(taggedTier);

        return taggedTier;
    }

    @Override
    public List<TieredSuggestionCommand> createSZMTiers()
    {
        List<TieredSuggestionCommand> tiers = new LinkedList<>();
        
        // The SZM path always builds exactly this one tier with a fixed command list, and no other
        // input changes it.
        TieredSuggestionCommand tier1 = new TieredSuggestionCommand(Component.PLACES, Tier.TIER1);
        tier1.add(new PlacePartialQueryIdentifier());
        tier1.add(new PlaceGeoQueryPrepareCommand());
        tier1.add(new LocalChainLabelSuggestionCommand());
        tier1.add(new LocalChainPlaceSuggestionCommand());
        tier1.add(new LocalCategoryLabelSuggestionCommand());
        tier1.add(new SZMLocalPlaceSuggestionCommand());
        tier1.add(new SZMGlobalLandmarkSuggestionCommand());
        addPostProcessCommands(tier1);
        
        tiers.add(tier1);

        // Exactly one tier was added above, so the fill always starts at index 1.
        int tierIndex = 0;
        if (CollectionUtils.isNotEmpty(tiers)) {
            tierIndex = tiers.size();
        }
        for (int i = tierIndex; i <= Tier.TIER2.getTierIndex(); i++) {
            tiers.add(new TieredSuggestionCommand(Component.PLACES, Tier.getTierByIndex(i)));
        }
        return tiers;
    }

    @Override
    public TieredSuggestionCommand getTaggedHybridTier(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        TieredSuggestionCommand tieredSuggestionCommand = new TieredSuggestionCommand(Component.HYBRID, Tier.TIER4);
        // The context is read without a null check, so this method needs a non-null context that
        // carries an analyzed result.
        if (contextWrapper.getContext().getUnifiedCandidatesAnalyzedResult().isBrandSearch()) {
            tieredSuggestionCommand.add(new AdminChainLabelSuggestionCommand());
        }
        // The hybrid command is always present; for brand searches the chain-label command is
        // added before it.
        tieredSuggestionCommand.add(new TaggedHybridSuggestionCommand());
        addPostProcessCommands(tieredSuggestionCommand);
        return tieredSuggestionCommand;
    }

}
